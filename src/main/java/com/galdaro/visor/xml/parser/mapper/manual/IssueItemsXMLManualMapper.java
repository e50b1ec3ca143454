/*
 * Maps one SAX issue element's attributes into an IssueItems. check is copied as a raw string, and
 * the six navigation and page-size numbers go through LangUtils.Integer.valueOf. It implements
 * Mapper directly rather than PageItemMapper, so there is no idart parsing, and nothing is caught,
 * so any exception from these conversions propagates to the caller.
 */
package com.galdaro.visor.xml.parser.mapper.manual;

import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.parser.mapper.Mapper;

import org.xml.sax.Attributes;

/**
 * Mappper de objetos IssueItems parseados desde el SAX Parser a objetos normales (POJO)
 */
public class IssueItemsXMLManualMapper implements Mapper<IssueItems, Attributes> {

    @Override
    public IssueItems map(Attributes attr) {
        IssueItems issue = new IssueItems();

        issue.setCheck(attr.getValue("check"));
        issue.setNavmodeh(LangUtils.Integer.valueOf(attr.getValue("navmodeh")));
        issue.setNavmodev(LangUtils.Integer.valueOf(attr.getValue("navmodev")));
        issue.setNextpagh(LangUtils.Integer.valueOf(attr.getValue("nextpagh")));
        issue.setNextpagv(LangUtils.Integer.valueOf(attr.getValue("nextpagv")));
        issue.setmIpadh(LangUtils.Integer.valueOf(attr.getValue("ipadh")));
        issue.setmIpadv(LangUtils.Integer.valueOf(attr.getValue("ipadv")));
        return issue;
    }
}
