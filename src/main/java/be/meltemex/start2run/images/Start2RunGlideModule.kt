package be.meltemex.start2run.images

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module: kapt generates GlideApp and GlideRequests from it.
 */
@GlideModule
class Start2RunGlideModule : AppGlideModule()
