// Stand-in for Building Gadgets (com.direwolf20.buildinggadgets.common.tainted.template.TemplateHeader): only the members the mod uses.
package com.direwolf20.buildinggadgets.common.tainted.template;

import com.direwolf20.buildinggadgets.common.tainted.building.Region;

public record TemplateHeader(String name, Region boundingBox) {
}
