// Stand-in for Mod Menu's entrypoint interface (not served by any registry here).
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
