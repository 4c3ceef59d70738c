/*
 * Holds one shared instance with three lookup tables between category color names and the integer
 * codes 0 to 24: name to code, code to name, and code to an RGB hex string. The first two tables
 * are exact inverses over the same 25 entries, so a name added to one needs its partner in the
 * other. Callers reach the tables through getInstance and the getters. The getters hand out the
 * live maps, so any change a caller makes is seen by every later user.
 */
package com.lorlanix.ews.util;

import java.util.HashMap;
import java.util.Map;

public final class EwsCategoryMapper{

    private static EwsCategoryMapper ewsCategory;
    /**
     * Keys are matched exactly, case included: "Dark Steel" and "Dark gray" differ in
     * capitalisation, and a caller must pass each name as written here.
     */
    private Map<String, Integer>     ztoEwsCategoryColor = new HashMap<String, Integer>();
    private Map<Integer, String>     ewsToZCategoryColor;
    private Map<Integer, String>     ewsToZCategoryColorRGB;
    
    private EwsCategoryMapper(){
        ztoEwsCategoryColor.put("Red", 0);
        ztoEwsCategoryColor.put("Orange", 1);
        ztoEwsCategoryColor.put("Peach", 2);
        ztoEwsCategoryColor.put("Yellow", 3);
        ztoEwsCategoryColor.put("Green", 4);
        ztoEwsCategoryColor.put("Teal", 5);
        ztoEwsCategoryColor.put("Olive", 6);
        ztoEwsCategoryColor.put("Blue", 7);
        ztoEwsCategoryColor.put("Purple", 8);
        ztoEwsCategoryColor.put("Maroon", 9);
        ztoEwsCategoryColor.put("Steel", 10);
        ztoEwsCategoryColor.put("Dark Steel", 11);
        ztoEwsCategoryColor.put("Gray", 12);
        ztoEwsCategoryColor.put("Dark gray", 13);
        ztoEwsCategoryColor.put("Black", 14);
        ztoEwsCategoryColor.put("Dark red", 15);
        ztoEwsCategoryColor.put("Dark orange", 16);
        ztoEwsCategoryColor.put("Dark peach", 17);
        ztoEwsCategoryColor.put("Dark yellow", 18);
        ztoEwsCategoryColor.put("Dark green", 19);
        ztoEwsCategoryColor.put("Dark teal", 20);
        ztoEwsCategoryColor.put("Dark olive", 21);
        ztoEwsCategoryColor.put("Dark blue", 22);
        ztoEwsCategoryColor.put("Dark purple", 23);
        ztoEwsCategoryColor.put("Dark maroon", 24);
        
        ewsToZCategoryColor = new HashMap<Integer, String>();
        ewsToZCategoryColor.put(0, "Red");
        ewsToZCategoryColor.put(1, "Orange");
        ewsToZCategoryColor.put(2, "Peach");
        ewsToZCategoryColor.put(3, "Yellow");
        ewsToZCategoryColor.put(4, "Green");
        ewsToZCategoryColor.put(5, "Teal");
        ewsToZCategoryColor.put(6, "Olive");
        ewsToZCategoryColor.put(7, "Blue");
        ewsToZCategoryColor.put(8, "Purple");
        ewsToZCategoryColor.put(9, "Maroon");
        ewsToZCategoryColor.put(10, "Steel");
        ewsToZCategoryColor.put(11, "Dark Steel");
        ewsToZCategoryColor.put(12, "Gray");
        ewsToZCategoryColor.put(13, "Dark gray");
        ewsToZCategoryColor.put(14, "Black");
        ewsToZCategoryColor.put(15, "Dark red");
        ewsToZCategoryColor.put(16, "Dark orange");
        ewsToZCategoryColor.put(17, "Dark peach");
        ewsToZCategoryColor.put(18, "Dark yellow");
        ewsToZCategoryColor.put(19, "Dark green");
        ewsToZCategoryColor.put(20, "Dark teal");
        ewsToZCategoryColor.put(21, "Dark olive");
        ewsToZCategoryColor.put(22, "Dark blue");
        ewsToZCategoryColor.put(23, "Dark purple");
        ewsToZCategoryColor.put(24, "Dark maroon");
        
        // Only codes 0 to 12 get an RGB value, so a lookup for 13 to 24 returns null from this
        // map.
        ewsToZCategoryColorRGB = new HashMap<Integer, String>();
        ewsToZCategoryColorRGB.put(0, "#f66666");
        ewsToZCategoryColorRGB.put(1, "#fdbc55");
        ewsToZCategoryColorRGB.put(2, "#ffdab9");
        ewsToZCategoryColorRGB.put(3, "#f8fa33");
        ewsToZCategoryColorRGB.put(4, "#6acb9e");
        ewsToZCategoryColorRGB.put(5, "#008080");
        ewsToZCategoryColorRGB.put(6, "#556b2f");
        ewsToZCategoryColorRGB.put(7, "#5b9bf2");
        ewsToZCategoryColorRGB.put(8, "#a020f0");
        ewsToZCategoryColorRGB.put(9, "#b03060");
        ewsToZCategoryColorRGB.put(10, "#b0c4de");
        ewsToZCategoryColorRGB.put(11, "#4682b4");
        ewsToZCategoryColorRGB.put(12, "#bebebe");
    }
    
    public Map<Integer, String> getEwsToZCategoryColorRGB(){
        return ewsToZCategoryColorRGB;
    }

    /**
     * Replaces the whole table on the shared instance, so every caller of getInstance sees the new
     * map from then on.
     */
    public void setEwsToZCategoryColorRGB(Map<Integer, String> ewsToZCategoryColorRGB){
        this.ewsToZCategoryColorRGB = ewsToZCategoryColorRGB;
    }

    public static EwsCategoryMapper getInstance(){
        // The instance is built on the first call and reused after that; the constructor is
        // private, so this is the only way to obtain one.
        if(ewsCategory == null)
            ewsCategory = new EwsCategoryMapper();
        return ewsCategory;
    }

    public Map<String, Integer> getZtoEwsCategoryColor(){
        return ztoEwsCategoryColor;
    }

    public Map<Integer, String> getEwsToZCategoryColor(){
        return ewsToZCategoryColor;
    }

    /**
     * Swaps the code-to-name table for the shared instance but leaves the name-to-code table as it
     * was, so the two may stop being inverses.
     */
    public void setEwsToZCategoryColor(Map<Integer, String> ewsToZCategoryColor){
        this.ewsToZCategoryColor = ewsToZCategoryColor;
    }
}
