// Stand-in for Vault Hunters (iskallia.vault.core.world.loot.generator.TieredLootTableGenerator): only the members the mod uses.
package iskallia.vault.core.world.loot.generator;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class TieredLootTableGenerator {
    private static final Map<CDFKey, CDF> CDFS = new ConcurrentHashMap<>();

    private final int rolls;
    private final double[] tierWeights;

    public TieredLootTableGenerator(int rolls, double... tierWeights) {
        this.rolls = rolls;
        this.tierWeights = tierWeights;
    }

    public int[] generateTiers(Random random) {
        return CDFS.computeIfAbsent(new CDFKey(rolls, tierWeights), CDF::new).sample(random);
    }

    public static final class CDFKey {
        private final int samples;
        private final double[] weights;

        public CDFKey(int samples, double[] weights) {
            this.samples = samples;
            this.weights = weights.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CDFKey key && key.samples == samples && Arrays.equals(key.weights, weights);
        }

        @Override
        public int hashCode() {
            return 31 * samples + Arrays.hashCode(weights);
        }
    }

    public static class CDF {
        private final int samples;
        private final double[] weights;
        private final int packBits;
        private final Long2DoubleMap map;

        public CDF(CDFKey key) {
            this.samples = key.samples;
            double total = Arrays.stream(key.weights).sum();
            this.weights = Arrays.stream(key.weights).map(weight -> weight / total).toArray();
            this.packBits = 64 / weights.length;
            this.map = compute();
        }

        public Long2DoubleMap compute() {
            Long2DoubleMap result = new Long2DoubleOpenHashMap();
            fill(result, new int[weights.length], 0, samples);
            return result;
        }

        private void fill(Long2DoubleMap result, int[] counts, int part, int left) {
            if (part == counts.length - 1) {
                counts[part] = left;
                result.put(pack(counts), getProbability(counts));
                return;
            }
            for (int n = 0; n <= left; n++) {
                counts[part] = n;
                fill(result, counts, part + 1, left - n);
            }
        }

        public long pack(int[] indices) {
            long packed = 0L;
            for (int index : indices) {
                packed = packed << packBits | index;
            }
            return packed;
        }

        public int[] unpack(long packed) {
            int[] indices = new int[weights.length];
            for (int i = indices.length - 1; i >= 0; i--, packed >>>= packBits) {
                indices[i] = (int) (packed & (1L << packBits) - 1L);
            }
            return indices;
        }

        public double getHeuristic(int[] indices) {
            double log = 0.0D;
            for (int i = 0; i < indices.length; i++) {
                log += indices[i] * Math.log(weights[i]) - logFactorial(indices[i]);
            }
            return log;
        }

        public double getProbability(int[] indices) {
            return Math.exp(logFactorial(samples) + getHeuristic(indices));
        }

        public double get(int[] indices) {
            return map.get(pack(indices));
        }

        public Long2DoubleMap getMap() {
            return map;
        }

        public int[] sample(Random random) {
            double left = random.nextDouble();
            long last = 0L;
            for (Long2DoubleMap.Entry entry : getMap().long2DoubleEntrySet()) {
                last = entry.getLongKey();
                if ((left -= entry.getDoubleValue()) < 0.0D) {
                    break;
                }
            }
            return unpack(last);
        }

        private static double logFactorial(int n) {
            double log = 0.0D;
            for (int i = 2; i <= n; i++) {
                log += Math.log(i);
            }
            return log;
        }
    }
}
