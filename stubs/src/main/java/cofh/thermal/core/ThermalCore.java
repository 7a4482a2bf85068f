// Stand-in for Thermal Foundation (cofh.thermal.core.ThermalCore): only the members the mod uses.
package cofh.thermal.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThermalCore {
    public static final Logger LOG = LogManager.getLogger("thermal");
}
