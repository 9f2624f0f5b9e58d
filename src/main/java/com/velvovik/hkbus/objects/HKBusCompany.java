/*
 * Holds one bus company record and converts it to and from a single semicolon-separated line.
 * fromString and toString share the field order: id, code, then the tc, sc and en names.
 */
package com.velvovik.hkbus.objects;

public class HKBusCompany {
	
	public int id;
	public String company_code;
	public String company_name_tc;
	public String company_name_sc;
	public String company_name_en;
	
	/**
	 * For example, "3;X;a;b;c" gives id 3 and code X. Fewer than five fields throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric first field throws NumberFormatException.
	 */
	public static final HKBusCompany fromString(String line)
	{
		HKBusCompany company = new HKBusCompany();
		
		String[] parts = line.split(";");
		
		company.id = Integer.parseInt(parts[0]);
		company.company_code = parts[1];
		company.company_name_tc = parts[2];
		company.company_name_sc = parts[3];
		company.company_name_en = parts[4];
		
		return company;
	}

	@Override
	public String toString()
	{
		String output = "";
		
		output += Integer.toString(id) + ";";
		output += company_code + ";";
		output += company_name_tc + ";";
		output += company_name_sc + ";";
		output += company_name_en;
		
		return output;
	}
}
