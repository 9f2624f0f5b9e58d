package com.velvovik.hkbus;

/**
 * Class represents a route suggestion for the user
 */
public class SearchSuggestion {
    /**
     * Text shown to the user; the other fields describe the suggested route.
     */
    public String suggestion;

    public int id;
    public String company_name;
    public String type;
    public String remarks;

    public String start;
    public String end;
}
