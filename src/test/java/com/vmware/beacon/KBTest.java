/*
 * Exercises the Knowledge Base screens against the KB replacement, whose titles method gives the
 * expected articles for an alert or for search words. One test opens an alert's articles, marks
 * one, quotes another by copying text, then checks the Knowledge Base list. The other checks
 * search hits, an empty result and the web-search fallback; page fetches an article's HTML for
 * comparison and quoting.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import com.vmware.beacon.ui.kb.ZKBExtViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** KB articles: the articles of an alert and a search, from the KB search replacement (stubs/kb). */
@RunWith(RobolectricTestRunner.class)
public class KBTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();
	@Rule
	public final KBServer _KB = new KBServer();

	@Test
	public void articlesMarkedAndQuotedFromAnAlertAreListedUnderIt() throws Exception {
		// Only an alert with at least two articles will do, since the test opens the first two.
		AlertTest.Triggered t = AlertTest.triggered().stream().filter(a -> _KB.stub.titles(a.alarm).size() > 1).findFirst().get();
		List<String> articles = _KB.stub.titles(t.alarm);
		AppHost host = AlertTest.alerts(_Server);
		host.click(t.alarm);
		host.click(articles.get(0));
		assertTrue(host.top() instanceof ZKBExtViewActivity);
		assertTrue(page(host).contains(articles.get(0)));
		host.menu(R.id.menuMarkItem);
		host.back();

		host.click(articles.get(1));
		String page = page(host);
		// The quote is the text of the page's first paragraph, between its first opening and
		// closing p tags.
		String quote = page.substring(page.indexOf("<p>") + 3, page.indexOf("</p>"));
		// copying a piece of the page quotes it
		((ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("article", quote));
		host.until(() -> host.visibleText().contains("Quote saved"));
		host.back();
		host.back();

		host.menu(android.R.id.home);
		host.click("Knowledge Base");
		// The alert's entry counts two saved items, and both articles and the quote are listed
		// under it.
		host.until(() -> host.visibleText().contains(t.alarm + " (2)\n"));
		String text = host.visibleText();
		assertTrue(text, text.contains(articles.get(0) + "\n") && text.contains(articles.get(1) + "\n") && text.contains(quote + "\n"));
	}

	@Test
	public void aSearchListsTheServersHitsOrNoneAndTheWebSearch() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		host.menu(android.R.id.home);
		host.click("Knowledge Base");
		String words = "virtual machine";
		List<String> hits = _KB.stub.titles(words);
		host.search(words);
		host.until(() -> hits.stream().allMatch(h -> host.visibleText().contains(h + "\n")));
		assertTrue(host.visibleText().contains(hits.size() + " results\n"));

		String none = "vMotion";
		// The words must match no titles, so the "0 results" line and the missing first hit mean
		// something.
		assertTrue(_KB.stub.titles(none).isEmpty());
		host.search(none);
		host.until(() -> host.visibleText().contains("0 results\n"));
		assertFalse(host.visibleText().contains(hits.get(0)));
		host.click("Search the web");
		assertTrue(host.top() instanceof ZKBExtViewActivity);
		// The web view opens an address ending in the search words.
		assertTrue(shadowOf(host.view(WebView.class)).getLastLoadedUrl().endsWith(none));
	}

	/** The page the article view's WebView loads, fetched as the device's WebView would (from the replacement only). */
	private String page(AppHost host) throws Exception {
		String url = shadowOf(host.view(WebView.class)).getLastLoadedUrl();
		// The article must come from the local replacement; it is then read in full as UTF-8.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + _KB.stub.getPort() + "/"));
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
