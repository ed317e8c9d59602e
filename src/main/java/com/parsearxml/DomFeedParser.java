/*
 * Fetches the feed URL given at construction, parses the whole response as one XML document and
 * turns every item element, in document order, into a Message built from that item's title and
 * description text. Any failure, whether in the connection, the parser or an item lacking one of
 * those tags, reaches the caller as a RuntimeException wrapping the cause.
 */
package com.parsearxml;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Downloads an RSS document and reads its items with the DOM parser; a feed that can't be
// fetched or parsed throws.
public class DomFeedParser implements FeedParser {
    private final String feedUrl;

    public DomFeedParser(String feedUrl)
    {
        this.feedUrl = feedUrl;
    }

    public List<Message> parse()
    {
        // The try-with-resources block closes the stream whether parsing succeeds or throws.
        try (InputStream in = new URL(feedUrl).openStream()) {
            // getElementsByTagName searches the whole tree, so item elements at any depth count,
            // not only the channel's direct children.
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
            List<Message> messages = new ArrayList<Message>();
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                messages.add(new Message(texto(item, "title"), texto(item, "description")));
            }
            return messages;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String texto(Element item, String tag)
    {
        // Takes the first matching descendant; if there is none, item(0) is null and the resulting
        // NullPointerException is wrapped by parse's catch.
        return item.getElementsByTagName(tag).item(0).getTextContent();
    }
}
