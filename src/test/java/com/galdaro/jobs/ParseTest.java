/*
 * Runs the app's SAX parsers over sample XML files and checks the objects they build. The first
 * test reads the kiosk list and the paged publication lists, including addons and store product
 * ids. The second attaches parsed dummies to a publication, then checks edition lookup by name and
 * the ordering from SingleViewFragment.sortEditions. The third turns an Issue.xml into items,
 * pages and page item kinds. Each parser takes an InputStream and parse() returns a list; files
 * with a single root are read through its first element.
 */
package com.galdaro.jobs;

import com.galdaro.visor.fragments.SingleViewFragment;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.IssueItems;
import com.galdaro.visor.xml.objects.Item;
import com.galdaro.visor.xml.objects.PageItem;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;
import com.galdaro.visor.xml.objects.Publications;
import com.galdaro.visor.xml.parser.dummies.PublicationDummiesParserSax2;
import com.galdaro.visor.xml.parser.issue.IssueParserSax2;
import com.galdaro.visor.xml.parser.publication.PublicationParserSax2;
import com.galdaro.visor.xml.parser.publicationtype.PublicationTypesParserSax2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sample kiosk list, publications lists and Issue.xml through the app's own parsers. */
@RunWith(RobolectricTestRunner.class)
public class ParseTest {

	/**
	 * The path is resolved against the process's working directory, so the tests must run from a
	 * directory that holds stubs/kiosk/kiosk.
	 */
	private static InputStream sample(String path) throws Exception {
		return Files.newInputStream(Paths.get("stubs/kiosk/kiosk", path));
	}

	@Test
	public void kioskAndPublicationsLists() throws Exception {
		// Publication types come back in file order, so index 0 is the free type with the Norte
		// and Sur editions and index 1 the paid one.
		List<PublicationType> tpus = new PublicationTypesParserSax2(sample("quioscos.xml")).parse();
		assertEquals(2, tpus.size());
		PublicationType gaceta = tpus.get(0);
		assertEquals("1", gaceta.getId());
		assertEquals("La Gaceta del Puerto", gaceta.getName());
		assertEquals("20240117", gaceta.getLastPubDate());
		assertTrue(gaceta.isFree());
		assertEquals(Arrays.asList("Norte", "Sur"), gaceta.getEditions());
		assertEquals("http://127.0.0.1:18080/kiosk/gaceta/p103/norte/cover_t.png", gaceta.getLastcoverthmbURL());
		PublicationType viajes = tpus.get(1);
		assertFalse(viajes.isFree());
		assertEquals(Arrays.asList("com.galdaro.kiosk.viajes.mensual"), viajes.getStoreProductIdList());

		// A publications list is paged: getNext names the file of the following page, and the last
		// page gives an empty string, as checked on pubs-2.xml below.
		Publications pubs = new PublicationParserSax2(sample("gaceta/pubs.xml")).parse().get(0);
		assertEquals("pubs-2.xml", pubs.getNext());
		assertEquals(2, pubs.getPublications().size());
		Publication p103 = pubs.getPublications().get(0);
		assertEquals(Arrays.asList("103", "20240117", "p103/dummies.xml"), Arrays.asList(p103.getId(), p103.getDate(), p103.getDummies()));
		assertEquals(1, p103.getAddonlist().size());
		assertEquals("Suplemento Cultura", p103.getAddonlist().get(0).getName());
		assertEquals("p103/cultura/dummies.xml", p103.getAddonlist().get(0).getDummies());
		// A publication without addons yields an empty list, not null.
		assertTrue(pubs.getPublications().get(1).getAddonlist().isEmpty());
		assertEquals("", new PublicationParserSax2(sample("gaceta/pubs-2.xml")).parse().get(0).getNext());
		Publication p202 = new PublicationParserSax2(sample("viajes/pubs.xml")).parse().get(0).getPublications().get(0);
		assertEquals("viajes", p202.getProductid());
		assertEquals("com.galdaro.kiosk.viajes.202", p202.getStoreproductid());
		// Given the type, the issue reports the type's subscription ids, the same list asserted
		// for viajes above, rather than its own single store product id.
		assertEquals(Arrays.asList("com.galdaro.kiosk.viajes.mensual"), p202.getStoreProductIdList(viajes));
	}

	@Test
	public void editionsOfAnIssueAreMatchedByName() throws Exception {
		Publication p103 = new PublicationParserSax2(sample("gaceta/pubs.xml")).parse().get(0).getPublications().get(0);
		// The dummies file name read from pubs.xml is replaced by the parsed dummy list before any
		// edition lookup.
		p103.setDummies(new PublicationDummiesParserSax2(sample("gaceta/p103/dummies.xml")).parse());
		assertEquals("1032", p103.getDummyByDefault("Sur").getId());
		// An edition name that matches no dummy ("Este") falls back to the same dummy 1031 that
		// null gives.
		assertEquals("1031", p103.getDummyByDefault("Este").getId());
		assertEquals("1031", p103.getDummyByDefault(null).getId());
		assertEquals("p103/sur/cover.png", p103.getDummyByDefault("Sur").getCoverOrCoverThumb());
		// Only dummies whose name is in the list are kept: "Este" matches nothing, so only Sur,
		// the dummy at index 1, remains.
		assertEquals(Arrays.asList(p103.getDummiesList().get(1)), p103.getDummiesInPub(Arrays.asList("Sur", "Este")));
		// Sorting a fresh copy keeps any reordering away from the list p103 holds; the result
		// follows the order of the names given, Sur before Norte.
		List<DummyType> sorted = SingleViewFragment.sortEditions(new ArrayList<DummyType>(p103.getDummiesList()), Arrays.asList("Sur", "Norte"));
		assertEquals(Arrays.asList("Sur", "Norte"), Arrays.asList(sorted.get(0).getName(), sorted.get(1).getName()));
	}

	@Test
	public void issueXmlGivesItemsPagesAndPageItemKinds() throws Exception {
		IssueItems issue = new IssueParserSax2(sample("gaceta/p103/norte/Issue.xml")).parse().get(0);
		assertEquals("20240117060000", issue.getCheck());
		assertEquals(1, issue.getListRsrc().size());
		List<String> pages = new ArrayList<String>();
		for (Item item : issue.getItems()) {
			// Each item becomes "id:portrait/landscape"; for example "2:2/1" is item 2 with two
			// portrait pages and one landscape page.
			pages.add(item.getId() + ":" + item.getPortrait().getPages().size() + "/" + item.getLandscape().getPages().size());
		}
		assertEquals(Arrays.asList("1:1/1", "2:2/1", "3:1/1", "4:1/1"), pages);
		// Pages are counted one per item, as nextpagh/nextpagv="0" asks.
		assertEquals(4, issue.getTotalPageNumByOrientation(DeviceUtils.Orientation.PORTRAIT));
		List<String> kinds = new ArrayList<String>();
		for (Item item : issue.getItems()) {
			for (com.galdaro.visor.xml.objects.Page page : item.getPortrait().getPages()) {
				StringBuilder sb = new StringBuilder();
				for (PageItem pageItem : page.getPageItems()) {
					// Each page becomes its page items' simple class names joined by spaces, with
					// "+" after an item that has children; "ObjectOverlay+ ObjectOverlay" is an
					// overlay with children followed by one without.
					sb.append(pageItem.getClass().getSimpleName()).append(pageItem.getPageItemChild().isEmpty() ? " " : "+ ");
				}
				// trim drops the separator left after the last name.
				kinds.add(sb.toString().trim());
			}
		}
		// A layer's objects and a button group's buttons are page items of their own.
		assertEquals(Arrays.asList("Art ArtLink PageLink PageLink WebLink WebLink", "SlideShow Video", "Audio View360 Video",
				"ObjectOverlay+ ObjectOverlay Layer Strip Button Button Button", "Htmwidget Embeded+ Art ArtLink"), kinds);
		// parseRoot must report the same check stamp as the full parse.
		assertEquals("20240117060000", new IssueParserSax2(sample("gaceta/p103/norte/Issue.xml")).parseRoot().get(0).getCheck());
	}
}
