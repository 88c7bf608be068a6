/*
 * Exposes methods marked @JavascriptInterface to JavaScript running in an Android WebView. Web
 * pages can read the web token, an SDK version string and a JSON schema version. They can also
 * push user data and events into the native side. setUser parses a JSON string and writes each
 * field present into the UserRepository, while clearUser and trackEvent hand off to the Tracker.
 * Each call logs a start line through Logger, and setUser and trackEvent also log the raw JSON.
 */
package co.ab180.airbridge.internal.hybrid;

import android.webkit.JavascriptInterface;

import co.ab180.airbridge.event.Event;
import co.ab180.airbridge.internal.Logger;
import co.ab180.airbridge.internal.Tracker;
import co.ab180.airbridge.internal.data.user.UserRepository;
import co.ab180.airbridge.internal.event.type.EventCategory;
import co.ab180.airbridge.internal.event.type.SourceType;
import co.ab180.airbridge.internal.hybrid.parser.EventJsonParser;
import co.ab180.airbridge.internal.hybrid.parser.UserJsonParser;

import java.util.Map;

public final class AirbridgeJavascriptInterface {
    private final String webToken;
    private final UserRepository userRepository;
    private final Tracker tracker;

    public AirbridgeJavascriptInterface(String webToken, UserRepository userRepository, Tracker tracker) {
        this.webToken = webToken;
        this.userRepository = userRepository;
        this.tracker = tracker;
    }

    @JavascriptInterface
    public final String getWebToken() {
        return webToken;
    }

    @JavascriptInterface
    public final String getSdkVersion() {
        return "M_A_v2.27.0";
    }

    @JavascriptInterface
    public final int getJsonSchemaVersion() {
        return 4;
    }

    @JavascriptInterface
    public final void setUser(String json) {
        Logger logger = Logger.INSTANCE;
        logger.log("<-- Javascript Interface - SET USER");
        logger.log(json);

        final UserJsonParser userParser = new UserJsonParser(json);

        // Only fields present in the JSON are written, so an absent key leaves the stored id,
        // email or phone as it was.
        if (userParser.hasId()) {
            userRepository.setId(userParser.getId());
        }

        if (userParser.hasEmail()) {
            userRepository.setEmail(userParser.getEmail());
        }

        if (userParser.hasPhone()) {
            userRepository.setPhone(userParser.getPhone());
        }

        if (userParser.hasAttributes()) {
            Map<String, String> attributesToInsert = userParser.getAttributes();
            // Attributes are replaced as a whole: the stored set is cleared before insertion, so a
            // present but null map leaves no attributes at all.
            userRepository.clearAttributes();
            if (attributesToInsert != null) {
                for (Map.Entry<String, String> entry : attributesToInsert.entrySet()) {
                    userRepository.setAttribute(entry.getKey(), entry.getValue());
                }
            }
        }

        if (userParser.hasMetadata()) {
            Map<String, Object> metadataToInsert = userParser.getMetadata();
            // Metadata follows the same replace-all rule as attributes, including ending empty
            // when the parsed map is null.
            userRepository.clearMetadata();
            if (metadataToInsert != null) {
                for (Map.Entry<String, Object> entry : metadataToInsert.entrySet()) {
                    userRepository.setMetadata(entry.getKey(), entry.getValue());
                }
            }
        }

        Logger.INSTANCE.log("<-- END");
    }

    @JavascriptInterface
    public final void clearUser() {
        Logger logger = Logger.INSTANCE;
        logger.log("<-- Javascript Interface - CLEAR USER");
        tracker.clearUser();
        logger.log("<-- END");
    }

    @JavascriptInterface
    public final void trackEvent(String json) {
        Logger logger = Logger.INSTANCE;
        logger.log("<-- Javascript Interface - TRACK EVENT");
        logger.log(json);

        final EventJsonParser eventParser = new EventJsonParser(json);
        final Event event = eventParser.toEvent();

        // JSON that yields no Event is dropped without tracking, and no END line is logged in that
        // case.
        if (event != null) {
            tracker.trackEvent(EventCategory.UNDEFINED, SourceType.WEB_SDK, event);
            logger.log("<-- END");
        }
    }
}
