/*
 * Supplies a map of module information; the shown packages key it by module name.
 */
package module.info;

import java.util.Map;

public interface ModuleInfoProvider {
    Map getModuleInfos();
}
