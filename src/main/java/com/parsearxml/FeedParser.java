/*
 * Abstracts any source that yields a feed's entries as Message objects.
 */
package com.parsearxml;

import java.util.List;

public interface FeedParser {
    List<Message> parse();
}
