// Stand-in for NeoForge's Dist marker, written from the mod's calls; not the loader's code.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
