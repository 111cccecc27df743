package com.wt.friends.utils.video.controller

import android.content.Context

/** The guide video's controller: the same thumbnail and title as the help videos. */
class GuideVideoController(context: Context) : HelpVideoController(context)
