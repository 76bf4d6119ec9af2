// Stand-in for the Bukkit/Paper server API (org.bukkit.attribute.AttributeInstance); see README.md, stubs/.
package org.bukkit.attribute;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }
}
