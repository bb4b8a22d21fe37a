package app.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The TV program feed's address: the production feed unless the test server is chosen (the debug menu's EPG option). */
public class FeedUrlProviderTest {

    @Test
    public void theTestServerFlagPicksTheStagingFeed() {
        assertEquals("https://feed.example/v1/api/feed.php", FeedUrlProvider.getFeedUrl());
        ServerConfig.setUseTestServer(true);
        try {
            assertEquals("https://staging.feed.example/v1/api/feed.php", FeedUrlProvider.getFeedUrl());
        } finally {
            ServerConfig.setUseTestServer(false);
        }
    }
}
