/*
 * Lists the screens where an ad can appear, each carrying the lowercase wireName sent as the
 * placement query parameter.
 */
package org.telegram.xgram.ads;

public enum XGramAdPlacement {
    CHAT_LIST("chat_list"),
    CHAT_HISTORY("chat_history"),
    STORY_VIEWER("story_viewer"),
    USER_PROFILE("user_profile"),
    GROUP_PROFILE("group_profile"),
    CHANNEL_PROFILE("channel_profile");

    public final String wireName;

    XGramAdPlacement(String wireName) {
        this.wireName = wireName;
    }
}
