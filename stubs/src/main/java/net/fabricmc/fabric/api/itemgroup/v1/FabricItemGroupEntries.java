// Stand-in for Fabric API's FabricItemGroupEntries, for running the mod outside the game. Not part of the mod.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1935;

/** The entries of one creative tab, as listeners add them. */
public class FabricItemGroupEntries implements class_1761.class_7704 {
    private final List<class_1792> items = new ArrayList<>();

    @Override
    public void method_45421(class_1935 item) {
        this.items.add(item.asItem());
    }

    public List<class_1792> getItems() {
        return this.items;
    }
}
