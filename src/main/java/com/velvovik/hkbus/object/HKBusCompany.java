/*
 * Bus company record with a code and names in three languages, turned into and read back from one
 * semicolon-separated string.
 */
package com.velvovik.hkbus.object;

public class HKBusCompany {

    public int id;
    public String company_code;
    public String company_name_tc;
    public String company_name_sc;
    public String company_name_en;

    /**
     * Reads the fields in the order toString writes them, so "7;AB;x;y;z" gives id 7 and code
     * "AB". A non-numeric first field throws NumberFormatException, and fewer than five fields
     * throw ArrayIndexOutOfBoundsException. Field values must not contain ';'.
     */
    public static final HKBusCompany fromString (String str) {

        HKBusCompany c = new HKBusCompany();

        String[] parts = str.split(";");
        c.id = Integer.parseInt(parts[0]);
        c.company_code = parts[1];
        c.company_name_tc = parts[2];
        c.company_name_sc = parts[3];
        c.company_name_en = parts[4];

        return c;
    }

    @Override
    public String toString() {

        String output = "";

        output += Integer.toString(id) + ";";
        output += company_code + ";";
        output += company_name_tc + ";";
        output += company_name_sc + ";";
        output += company_name_en;

        return output;

    }
}
