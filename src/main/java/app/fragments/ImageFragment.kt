/*
 * Lists one status folder as a two-column grid of images or videos, newest first, and handles taps
 * on them. A tap opens a viewer, a long press opens a selection in the parent tabs fragment, and
 * the save and share buttons act on one item. refreshMedia fills the shared mediaList from files
 * below Android 11, or from a document tree whose read grant is kept in PreferencesHelper. Both
 * the folder picker and the viewer report back through onActivityResult, which lists the folder
 * again.
 */
package app.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.fragments.StatusTabsFragment.MediaType
import app.util.PreferencesHelper
import app.util.ShareHelper
import app.util.ToastHelper
import com.bravolin.wappstatussaver.MediaFileSaver
import com.bravolin.wappstatussaver.R
import com.bravolin.wappstatussaver.ViewIds
import com.bravolin.wappstatussaver.activity.MediaViewer
import com.bravolin.wappstatussaver.activity.VideoPlayer
import com.bravolin.wappstatussaver.adapter.WAImageAdapter
import com.bravolin.wappstatussaver.model.WAMediaModel
import com.bravolin.wappstatussaver.ui.ToolbarActionModeCallback
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import java.io.File

/**
 * The Images or Videos tab: the statuses of the WhatsApp (or Business) status folder, newest
 * first. Below Android 11 the folder is read as files, from 11 on through its granted document
 * tree.
 */
class ImageFragment : Fragment() {
    /**
     * Filled in place by refreshMedia and read by position for clicks, sharing and the viewer
     * intent.
     */
    var mediaList = ArrayList<WAMediaModel>()
    private var adapter: WAImageAdapter? = null
    /**
     * Read from the arguments on every access, so a fragment not built by newInstance throws here.
     */
    private val mediaType get() = MediaType.valueOf(requireArguments().getString("mediaType")!!)
    private val whatsAppType get() = requireArguments().getString("WhatsAppType")!!
    /**
     * Throws unless this fragment is nested in a StatusTabsFragment, which holds the open
     * selection mode.
     */
    private val tabs get() = requireParentFragment() as StatusTabsFragment

    /** The status folder below the storage root. */
    private val statusFolder
        get() = when {
            // Below Android 11 there is no package prefix, so the folder sits directly under the
            // storage root. From 11 on it sits under Android/media/ plus one of two packages, and
            // any whatsAppType other than the value checked here takes the second.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> ""
            whatsAppType == "WHATSAPP" -> "Android/media/com.whatsapp/"
            else -> "Android/media/com.whatsapp.w4b/"
        } + if (whatsAppType == "WHATSAPP") "WhatsApp/Media/.Statuses" else "WhatsApp Business/Media/.Statuses"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wa_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter gets the same mediaList object that refreshMedia later clears and refills.
        adapter = WAImageAdapter(R.layout.wa_image_list_item, mediaList, mediaType)
        val recyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
        recyclerView.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // While a selection is open a tap toggles the item instead of opening it.
                if (tabs.actionMode != null) toggleSelection(position) else openViewer(position)
            }

            // The first long press opens the mode before toggling, so the pressed item becomes its
            // first selection.
            override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                if (tabs.actionMode == null) {
                    tabs.startActionMode(ToolbarActionModeCallback(requireContext(), this@ImageFragment.adapter!!, tabs))
                }
                toggleSelection(position)
            }

            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // Both buttons act on the item at the tapped position in mediaList.
                val media = mediaList[position]
                when (view?.id) {
                    R.id.imgSave -> {
                        // The toast follows the call whatever the save does.
                        MediaFileSaver(requireContext()).saveStatus(requireContext(), media.path)
                        ToastHelper.showToast(requireContext(), "Saved to Gallery :)")
                    }
                    // The empty subject, text and package make ShareHelper show a chooser.
                    R.id.imgShare -> ShareHelper.shareMedia(requireContext(), media,
                        if (mediaType == MediaType.VIDEO) "video/*" else "image/*", "", "", "")
                }
            }
        })
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener { refreshMedia() }
    }

    private fun toggleSelection(position: Int) {
        adapter?.toggleSelection(position)
        // Gives the mode a title such as "3 selected" after each toggle.
        tabs.actionMode?.title = "${adapter?.selectedCount} selected"
    }

    private fun openViewer(position: Int) {
        // An image viewer gets the whole list to page through, while a video player gets only the
        // tapped item. Both also get the position.
        val intent = if (mediaType == MediaType.IMAGE) {
            Intent(context, MediaViewer::class.java).putParcelableArrayListExtra("extraMediaList", mediaList)
        } else {
            Intent(context, VideoPlayer::class.java).putExtra("extraMedia", mediaList[position])
        }
        intent.putExtra("extraPosition", position).putExtra("WhatsAppType", whatsAppType)
        // A RESULT_OK from the viewer brings onActivityResult, which lists the folder again.
        startActivityForResult(intent, VIEWER_REQUEST)
    }

    /** Lists the folder again; from Android 11 on it first asks for the folder when no grant is kept. */
    fun refreshMedia() {
        // Returns without listing when the fragment has no view, since the results go into views.
        val root = view ?: return
        val isVideo = mediaType == MediaType.VIDEO
        val items = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With no usable grant, the folder picker opens and the list, spinner and refresh
            // state stay as they were.
            val tree = grantedTree() ?: return askForFolder()
            // A document without a name is tested as "." and so is skipped as hidden.
            DocumentFile.fromTreeUri(requireContext(), tree)!!.listFiles()
                .filter { isStatus(it.name ?: ".", isVideo) }
                .sortedByDescending { it.lastModified() }
                .map { WAMediaModel(it.uri.toString(), it.uri) }
        } else {
            (File(Environment.getExternalStorageDirectory(), statusFolder).listFiles() ?: arrayOf())
                .filter { isStatus(it.name, isVideo) }
                .sortedByDescending { it.lastModified() }
                .map { WAMediaModel(it.path) }
        }
        // Cleared and refilled in place, so holders of this list see the new items.
        mediaList.clear()
        mediaList.addAll(items)
        adapter?.setNewData(mediaList)
        root.findViewById<View>(ViewIds.progressBar).visibility = View.GONE
        // The empty view shows only when the listing found no matching files.
        root.findViewById<View>(ViewIds.emptyView).visibility = if (mediaList.isEmpty()) View.VISIBLE else View.GONE
        root.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    /** Hidden files such as .nomedia are skipped; .mp4 files are the videos, the rest images. */
    private fun isStatus(name: String, isVideo: Boolean) = !name.startsWith(".") && name.endsWith(".mp4") == isVideo

    private fun grantedTree(): Uri? {
        val uri = PreferencesHelper.getString(requireContext(), "treeUri_$whatsAppType", null)?.let { Uri.parse(it) }
        // The stored uri counts only while a persisted read permission for that exact uri is still
        // held; a grant that is no longer held gives null and the picker opens again.
        return uri?.takeIf { requireContext().contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission } }
    }

    private fun askForFolder() {
        // The picker opens at the status folder on primary storage.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$statusFolder")
        )
        startActivityForResult(intent, FOLDER_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or viewer changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        val tree = data?.data
        if (requestCode == FOLDER_REQUEST && tree != null) {
            // The persistable grant is taken before the uri is stored, so the next grantedTree
            // check finds both.
            requireContext().contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            PreferencesHelper.putString(requireContext(), "treeUri_$whatsAppType", tree.toString())
        }
        // A granted folder is listed at once, and a viewer that deleted a status leaves one fewer.
        refreshMedia()
    }

    companion object {
        /**
         * The two request codes tell the viewer's result from the picker's in onActivityResult.
         */
        private const val VIEWER_REQUEST = 1
        private const val FOLDER_REQUEST = 2

        @JvmStatic
        fun newInstance(mediaType: MediaType, whatsAppType: String) = ImageFragment().apply {
            arguments = Bundle().apply {
                putString("mediaType", mediaType.name)
                putString("WhatsAppType", whatsAppType)
            }
        }
    }
}
