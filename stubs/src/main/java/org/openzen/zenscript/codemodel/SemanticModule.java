// Stand-in for ZenCode, the script compiler CraftTweaker uses (org.openzen.zenscript.codemodel.SemanticModule): only the members the mod uses.
package org.openzen.zenscript.codemodel;

import java.util.List;

public class SemanticModule {
    public final String name;
    public final List<Runnable> statements;

    public SemanticModule(String name, List<Runnable> statements) {
        this.name = name;
        this.statements = statements;
    }
}
