package com.wellaren.activity.forum;

import android.app.Activity;

/**
 * A forum screen that lies outside this module: declared in the manifest, with a label.
 */
public class ForumConversationActivity extends Activity {
}
