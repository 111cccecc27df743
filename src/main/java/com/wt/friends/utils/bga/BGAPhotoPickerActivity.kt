/*
 * onCreate reads the extras IntentBuilder wrote and takes one of two paths: in camera mode it
 * calls takePhoto and builds no views; otherwise it fills photos from the album, seeds selected
 * from the paths passed in, and builds a title bar over the grid. PhotoAdapter draws photos and
 * sends taps to toggle, which edits selected, redraws the grid and updates the confirm button
 * through showCount. A successful end on either path goes through finishWith, which writes the
 * paths under the key that getSelectedPhotos reads back.
 */
package com.wt.friends.utils.bga

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.util.BGADeviceAlbum
import com.bumptech.glide.Glide
import com.wt.friends.R

import java.io.File

/**
 * The app's picture picker: a 3-column grid of the device album's pictures (built in code). A tap
 * selects or unselects a picture, up to maxChooseCount (with 1, a tap replaces the choice), and
 * "确定" returns RESULT_OK with the chosen paths (read them with getSelectedPhotos). With
 * takePhotoAction(true) it takes a picture with the device camera into cameraFileDir at once and
 * returns that instead.
 */
class BGAPhotoPickerActivity : Activity() {

    /**
     * Absolute album paths, filled once in onCreate; adapter positions index this list.
     */
    private val photos = ArrayList<String>()
    /**
     * The chosen paths in tap order; there are at most maxChooseCount, because onCreate trims the
     * seed and toggle refuses adds at the limit.
     */
    private val selected = ArrayList<String>()
    private var maxChooseCount = 1
    private lateinit var confirm: TextView
    private lateinit var grid: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // coerceAtLeast makes 0 or a negative count allow one picture, so the label never shows
        // "/0".
        maxChooseCount = intent.getIntExtra(EXTRA_MAX_CHOOSE_COUNT, 1).coerceAtLeast(1)
        if (intent.getBooleanExtra(EXTRA_TAKE_PHOTO, false)) {
            // Only on first creation: after a recreation the camera is not started again. In
            // camera mode no album views are built either way.
            if (savedInstanceState == null) takePhoto()
            return
        }
        BGADeviceAlbum.pictures(this).mapTo(photos) { it.absolutePath }
        // Preselected paths not in the album are dropped and only the first maxChooseCount are
        // kept: 5 valid paths with a limit of 3 keep the first 3.
        intent.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS)?.let { chosen ->
            selected.addAll(chosen.filter { it in photos }.take(maxChooseCount))
        }

        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dp(16), 0, dp(16), 0)
        val title = TextView(this)
        title.text = "选择图片"
        title.textSize = 17f
        title.setTextColor(Color.parseColor("#131313"))
        bar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        confirm = TextView(this)
        confirm.textSize = 15f
        // Returns a copy of selected, so later taps can't change the list the caller receives.
        confirm.setOnClickListener { if (selected.isNotEmpty()) finishWith(ArrayList(selected)) }
        bar.addView(confirm)

        grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.adapter = PhotoAdapter()
        // The Glide request manager for the grid pauses while the grid is dragged or flinging and
        // resumes when it comes to rest.
        if (intent.getBooleanExtra(EXTRA_PAUSE_ON_SCROLL, false)) {
            grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) Glide.with(recyclerView).resumeRequests()
                    else Glide.with(recyclerView).pauseRequests()
                }
            })
        }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        if (photos.isEmpty()) {
            val empty = TextView(this)
            empty.text = "相册里还没有图片"
            empty.gravity = Gravity.CENTER
            root.addView(empty, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)))
        }
        // Height 0 with weight 1 gives the grid all the height left under the 48dp bar and the
        // empty-album message.
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        showCount()
    }

    private fun takePhoto() {
        // Uses the album directory from BGADeviceAlbum.dir when the caller gave no camera
        // directory.
        val dir = intent.getSerializableExtra(EXTRA_CAMERA_FILE_DIR) as File? ?: BGADeviceAlbum.dir(this)
        try {
            finishWith(arrayListOf(BGADeviceAlbum.takePhoto(dir).absolutePath))
        } catch (e: RuntimeException) {
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Branch order matters: an already chosen path is always unselected first, so at limit 1
     * tapping the chosen picture clears it; any other tap replaces the choice at limit 1, adds
     * below the limit, and at the limit only shows a toast.
     */
    private fun toggle(path: String) {
        when {
            path in selected -> selected.remove(path)
            maxChooseCount == 1 -> { selected.clear(); selected.add(path) }
            selected.size < maxChooseCount -> selected.add(path)
            else -> Toast.makeText(this, "最多只能选择${maxChooseCount}张图片", Toast.LENGTH_SHORT).show()
        }
        // Redraws every cell, because at limit 1 the previously chosen cell loses its frame too.
        grid.adapter!!.notifyDataSetChanged()
        showCount()
    }

    private fun showCount() {
        confirm.text = "确定(${selected.size}/$maxChooseCount)"
        confirm.isEnabled = selected.isNotEmpty()
        confirm.setTextColor(if (selected.isEmpty()) Color.parseColor("#999999") else Color.parseColor("#2679C5"))
    }

    private fun finishWith(paths: ArrayList<String>) {
        setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, paths))
        finish()
    }

    /**
     * Rounds to the nearest px: 3dp at density 2.75 is 8.25, plus 0.5 gives 8.75, which truncates
     * to 8.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private inner class PhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // The cell height is a third of the screen width, so cells are about square when the
            // grid spans the screen.
            image.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.widthPixels / 3)
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            val path = photos[position]
            Glide.with(image).load(path).centerCrop()
                .placeholder(R.mipmap.bga_pp_ic_holder_light).into(image)
            // A chosen picture gets a blue frame.
            val frame = if (path in selected) dp(4) else dp(1)
            // The padding lets the background show as a frame: 4dp blue when chosen, 1dp white
            // otherwise.
            image.setPadding(frame, frame, frame, frame)
            image.setBackgroundColor(if (path in selected) Color.parseColor("#2679C5") else Color.WHITE)
            image.setOnClickListener { toggle(path) }
        }
    }

    /** Builds the picker's Intent. */
    class IntentBuilder(context: Context?) {
        /**
         * Every builder method writes into this one Intent, and build returns that same object.
         */
        private val intent = Intent(context, BGAPhotoPickerActivity::class.java)

        /** Where a picture taken with the camera is saved. */
        fun cameraFileDir(dir: File?): IntentBuilder = apply { intent.putExtra(EXTRA_CAMERA_FILE_DIR, dir) }

        fun maxChooseCount(count: Int): IntentBuilder = apply { intent.putExtra(EXTRA_MAX_CHOOSE_COUNT, count) }

        /** The pictures chosen already (may be null). */
        fun selectedPhotos(photos: ArrayList<String>?): IntentBuilder = apply { intent.putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, photos) }

        /** Whether Glide pauses while the grid scrolls. */
        fun pauseOnScroll(pause: Boolean): IntentBuilder = apply { intent.putExtra(EXTRA_PAUSE_ON_SCROLL, pause) }

        /** true: take a picture with the camera at once instead of showing the album. */
        fun takePhotoAction(takePhoto: Boolean): IntentBuilder = apply { intent.putExtra(EXTRA_TAKE_PHOTO, takePhoto) }

        fun build(): Intent = intent
    }

    /**
     * The keys are private, so callers write them through IntentBuilder and read the result
     * through getSelectedPhotos. One key carries both the preselection sent in and the result sent
     * back.
     */
    companion object {
        private const val EXTRA_CAMERA_FILE_DIR = "EXTRA_CAMERA_FILE_DIR"
        private const val EXTRA_MAX_CHOOSE_COUNT = "EXTRA_MAX_CHOOSE_COUNT"
        private const val EXTRA_SELECTED_PHOTOS = "EXTRA_SELECTED_PHOTOS"
        private const val EXTRA_PAUSE_ON_SCROLL = "EXTRA_PAUSE_ON_SCROLL"
        private const val EXTRA_TAKE_PHOTO = "EXTRA_TAKE_PHOTO"

        /** The chosen paths of a RESULT_OK answer, or null. */
        @JvmStatic
        fun getSelectedPhotos(intent: Intent?): ArrayList<String>? = intent?.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS)
    }
}
