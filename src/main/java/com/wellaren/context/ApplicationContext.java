/*
 * Runs before any activity, so these fields are set by the time a screen casts
 * getApplicationContext to this class. The image pipeline starts first. The settings asset is then
 * parsed into the theme colours, the repository's base URL and the module id, and a private
 * preferences file backs the credential store.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumRepository;
import com.wellaren.manager.ThemeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application object. It reads the settings asset once, at start, and supplies the theme,
 * the forum repository and the credential store that the screens use.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public ForumRepository forumRepository;
    public CredentialStore credentialStore;
    /** The forum module that the account screen shows. */
    public long forumModuleId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The image library keeps and transcodes images in Java: the app ships none of its native modules.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());

        // A missing or unreadable asset stops the app at start with IllegalStateException rather
        // than leaving the fields null.
        Properties settings = new Properties();
        try (InputStream in = getAssets().open("settings.properties")) {
            settings.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("The settings asset can't be read", ex);
        }

        this.themeManager = new ThemeManager();
        // A key that the asset lacks leaves its value null.
        this.themeManager.theme.PrimaryBgColor = settings.getProperty("PrimaryBgColor");
        this.themeManager.theme.ActionBarBgColor = settings.getProperty("ActionBarBgColor");
        this.forumRepository = new ForumRepository(settings.getProperty("forum_url"));
        // Tokens persist here, apart from the repository's in-memory pair, which is filled only
        // through setCredentials.
        this.credentialStore = new CredentialStore(getSharedPreferences("forum_credentials", MODE_PRIVATE));
        // A missing or non-numeric forum_module_id throws NumberFormatException here.
        this.forumModuleId = Long.parseLong(settings.getProperty("forum_module_id"));
    }
}
