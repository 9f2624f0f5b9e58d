/*
 * Data holder for one search suggestion: its type, company, route end points, remarks and the
 * suggestion text.
 */
package com.velvovik.hkbus.object;

public class SearchSuggestion {

    public int id;
    public String type;
    public String company_name;
    public String start;
    public String end;
    public String remarks;
    public String suggestion;

}
