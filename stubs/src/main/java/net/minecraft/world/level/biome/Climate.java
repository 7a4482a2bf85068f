// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.biome.Climate): only the members the mod uses.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Climate {
    private static final int PARAMETER_COUNT = 7;

    public static long quantizeCoord(float value) {
        return (long) (value * 10000.0F);
    }

    public static Climate.TargetPoint m_186781_(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness) {
        return new Climate.TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_, long f_187008_) {
        long[] toParameterArray() {
            return new long[] {f_187003_, f_187004_, f_187005_, f_187006_, f_187007_, f_187008_, 0L};
        }
    }

    public record Parameter(long f_186813_, long f_186814_) {
        public static Climate.Parameter point(float value) {
            return span(value, value);
        }

        public static Climate.Parameter span(float min, float max) {
            // There is no check that min is at most max; Minecraft's span throws
            // IllegalArgumentException when min is greater than max.
            return new Climate.Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        long distance(long point) {
            long above = point - this.f_186814_;
            long below = this.f_186813_ - point;
            return above > 0L ? above : Math.max(below, 0L);
        }

        Climate.Parameter span(Climate.Parameter other) {
            // Minecraft's version accepts null and then returns this parameter unchanged; here a
            // null argument throws NullPointerException.
            return new Climate.Parameter(Math.min(this.f_186813_, other.f_186813_), Math.max(this.f_186814_, other.f_186814_));
        }
    }

    public record ParameterPoint(Climate.Parameter temperature, Climate.Parameter humidity, Climate.Parameter continentalness,
            Climate.Parameter erosion, Climate.Parameter depth, Climate.Parameter weirdness, long offset) {
        Climate.Parameter[] parameterSpace() {
            return new Climate.Parameter[] {temperature, humidity, continentalness, erosion, depth, weirdness,
                    new Climate.Parameter(offset, offset)};
        }
    }

    public static class ParameterList<T> {
        private final Climate.RTree<T> index;

        public ParameterList(List<Pair<Climate.ParameterPoint, T>> values) {
            this.index = Climate.RTree.create(values);
        }

        public T findValue(Climate.TargetPoint target) {
            return this.index.search(target, Climate.RTree.Node::distance);
        }
    }

    public interface DistanceMetric<T> {
        long distance(Climate.RTree.Node<T> node, long[] values);
    }

    public static final class RTree<T> {
        private static final int CHILDREN_PER_NODE = 6;
        private final Climate.RTree.Node<T> f_186910_;

        private RTree(Climate.RTree.Node<T> root) {
            this.f_186910_ = root;
        }

        public static <T> Climate.RTree<T> create(List<Pair<Climate.ParameterPoint, T>> points) {
            if (points.isEmpty()) {
                throw new IllegalArgumentException("Need at least one value to build the search tree.");
            }
            List<Climate.RTree.Node<T>> nodes = new ArrayList<>();
            for (Pair<Climate.ParameterPoint, T> point : points) {
                nodes.add(new Climate.RTree.Leaf<>(point.getFirst().parameterSpace(), point.getSecond()));
            }
            int axis = 0;
            // Builds bottom-up, sorting on one axis per level in turn and grouping six nodes per
            // parent. Minecraft builds top-down, choosing at each node the axis whose six buckets
            // cost least, so the tree shape differs.
            while (nodes.size() > 1) {
                int sortAxis = axis++ % PARAMETER_COUNT;
                nodes.sort(Comparator.comparingLong(node -> node.f_186956_[sortAxis].f_186813_() + node.f_186956_[sortAxis].f_186814_()));
                List<Climate.RTree.Node<T>> parents = new ArrayList<>();
                for (int i = 0; i < nodes.size(); i += CHILDREN_PER_NODE) {
                    parents.add(new Climate.RTree.SubTree<>(nodes.subList(i, Math.min(i + CHILDREN_PER_NODE, nodes.size()))));
                }
                nodes = parents;
            }
            return new Climate.RTree<>(nodes.get(0));
        }

        public T search(Climate.TargetPoint target, Climate.DistanceMetric<T> metric) {
            long[] values = target.toParameterArray();
            // Always starts with no best leaf. Minecraft's RTree starts from the leaf its previous
            // search on the same thread returned, and stores each new result for the next call.
            Climate.RTree.Leaf<T> best = this.f_186910_.search(values, null, metric);
            return best.f_186948_;
        }

        public abstract static class Node<T> {
            protected final Climate.Parameter[] f_186956_;

            protected Node(Climate.Parameter[] parameterSpace) {
                this.f_186956_ = parameterSpace;
            }

            protected abstract Climate.RTree.Leaf<T> search(long[] values, Climate.RTree.Leaf<T> best, Climate.DistanceMetric<T> metric);

            protected long distance(long[] values) {
                long total = 0L;
                for (int i = 0; i < PARAMETER_COUNT; i++) {
                    long d = this.f_186956_[i].distance(values[i]);
                    total += d * d;
                }
                return total;
            }
        }

        public static final class SubTree<T> extends Climate.RTree.Node<T> {
            final Climate.RTree.Node<T>[] f_186965_;

            @SuppressWarnings("unchecked")
            SubTree(List<Climate.RTree.Node<T>> children) {
                super(bounds(children));
                this.f_186965_ = children.toArray(new Climate.RTree.Node[0]);
            }

            private static <T> Climate.Parameter[] bounds(List<Climate.RTree.Node<T>> children) {
                Climate.Parameter[] space = children.get(0).f_186956_.clone();
                for (Climate.RTree.Node<T> child : children) {
                    for (int i = 0; i < PARAMETER_COUNT; i++) {
                        space[i] = space[i].span(child.f_186956_[i]);
                    }
                }
                return space;
            }

            @Override
            protected Climate.RTree.Leaf<T> search(long[] values, Climate.RTree.Leaf<T> best, Climate.DistanceMetric<T> metric) {
                long bestDistance = best == null ? Long.MAX_VALUE : metric.distance(best, values);
                for (Climate.RTree.Node<T> child : this.f_186965_) {
                    if (metric.distance(child, values) < bestDistance) {
                        Climate.RTree.Leaf<T> found = child.search(values, best, metric);
                        long foundDistance = metric.distance(found, values);
                        if (foundDistance < bestDistance) {
                            best = found;
                            bestDistance = foundDistance;
                        }
                    }
                }
                return best;
            }
        }

        public static final class Leaf<T> extends Climate.RTree.Node<T> {
            final T f_186948_;

            Leaf(Climate.Parameter[] parameterSpace, T value) {
                super(parameterSpace);
                this.f_186948_ = value;
            }

            @Override
            protected Climate.RTree.Leaf<T> search(long[] values, Climate.RTree.Leaf<T> best, Climate.DistanceMetric<T> metric) {
                return this;
            }
        }
    }

    public static final class Sampler {
        private final DensityFunction f_207845_;
        private final DensityFunction f_207846_;
        private final DensityFunction f_207847_;
        private final DensityFunction f_207848_;
        private final DensityFunction f_207849_;
        private final DensityFunction f_207850_;

        public Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
            this.f_207845_ = temperature;
            this.f_207846_ = humidity;
            this.f_207847_ = continentalness;
            this.f_207848_ = erosion;
            this.f_207849_ = depth;
            this.f_207850_ = weirdness;
        }

        public Climate.TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.FunctionContext context = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return Climate.m_186781_((float) this.f_207845_.m_207386_(context), (float) this.f_207846_.m_207386_(context),
                    (float) this.f_207847_.m_207386_(context), (float) this.f_207848_.m_207386_(context),
                    (float) this.f_207849_.m_207386_(context), (float) this.f_207850_.m_207386_(context));
        }
    }
}
