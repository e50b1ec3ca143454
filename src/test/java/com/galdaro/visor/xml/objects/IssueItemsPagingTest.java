/*
 * Builds a small issue XML in memory and parses it, to check how the reader's horizontal positions
 * map to items and pages in portrait. There are three items, with pages {11}, {21, 22} and {31}.
 * When paging by item (nextpagv 0) each position is one item with all its pages. When paging by
 * page (nextpagv 1) each position is a single page, so item 2 takes two positions.
 */
package com.galdaro.visor.xml.objects;

import com.galdaro.visor.utils.DeviceUtils.Orientation;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How the reader's horizontal positions map to items and pages, paging by item or by page (portrait). */
@RunWith(RobolectricTestRunner.class)
public class IssueItemsPagingTest {

	/**
	 * nextPage becomes nextpagv, the portrait paging mode. Each item's vertPagNum is the number of
	 * portrait pages it holds, and its landscape element is left empty.
	 */
	private static IssueItems parse(int nextPage) throws Exception {
		StringBuilder xml = new StringBuilder("<issueItems check=\"1\" navmodeh=\"1\" navmodev=\"1\" nextpagh=\"0\" nextpagv=\"" + nextPage + "\">");
		int[][] items = {{11}, {21, 22}, {31}};
		for (int i = 0; i < items.length; i++) {
			xml.append("<item id=\"").append(i + 1).append("\" name=\"I\" sect=\"S\" check=\"1\" horzPagNum=\"1\" vertPagNum=\"")
					.append(items[i].length).append("\"><landscape/><portrait>");
			for (int page : items[i]) {
				xml.append("<page id=\"").append(page).append("\" name=\"P\" pdf=\"pdf/p.pdf\" thmb=\"t.png\" w=\"768\" h=\"1024\" bckcolor=\"#FFFFFF\" fit=\"h\" zoomable=\"1\"/>");
			}
			xml.append("</portrait></item>");
		}
		xml.append("</issueItems>");
		// The parser returns a list whose first element is the issue.
		return (IssueItems) new IssueParserSax2(new ByteArrayInputStream(xml.toString().getBytes("UTF-8"))).parse().get(0);
	}

	private static List<Integer> ids(List<Page> pages) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Page page : pages) {
			ids.add(page.getId());
		}
		return ids;
	}

	@Test
	public void byItemEachPositionIsAnItemWithItsPagesStacked() throws Exception {
		IssueItems issue = parse(0);
		assertEquals(3, issue.getTotalPageNumByOrientation(Orientation.PORTRAIT));
		// Position 1 is item 2, so both of its pages come back together.
		assertEquals(java.util.Arrays.asList(21, 22), ids(issue.getPages(1)));
		// Items 1 and 2 take positions 0 and 1, so item 3 starts at 2.
		assertEquals(2, issue.getItemById(3).getFirstPageIndexOrientation());
	}

	@Test
	public void byPageEachPositionIsOnePage() throws Exception {
		IssueItems issue = parse(1);
		// Pages 11, 21, 22 and 31 take positions 0 to 3.
		assertEquals(4, issue.getTotalPageNumByOrientation(Orientation.PORTRAIT));
		assertEquals(java.util.Arrays.asList(22), ids(issue.getPages(2)));
		assertEquals(java.util.Arrays.asList(31), ids(issue.getPages(3)));
		assertEquals(1, issue.getItemById(2).getFirstPageIndexOrientation());
		// Item 2 starts at position 1 and covers positions 1 and 2, so item 3 starts at 3, not 2.
		assertEquals(3, issue.getItemById(3).getFirstPageIndexOrientation());
	}
}
