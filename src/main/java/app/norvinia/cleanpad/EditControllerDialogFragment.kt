package app.norvinia.cleanpad

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Full-screen editor of the on-screen pad layout of one game (or "default"): hosts a
 * [CleanPadManager] in edit mode on `fragment_edit_controller`, where dials are selected, dragged,
 * resized, made more or less opaque, restored and saved to gamepad_positions.json (Save fires
 * [CleanPadManager.onChangedListener]). While it is open the host is told through [setListener]
 * (editing on/off) and [setVisibilityListener] (hide the host's own pad while editing).
 */
class EditControllerDialogFragment : DialogFragment() {

    private var manager: CleanPadManager? = null

    private val gameFilename: String
        get() = arguments?.getString(ARG_GAME_FILENAME).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_edit_controller, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The editor's pad sends nothing to the core.
        manager = CleanPadManager(requireActivity(), view, viewLifecycleOwner.lifecycle) { _, _, _, _ -> }.apply {
            dialConfigProvider = CleanPadDialConfigProvider()
            init(gameFilename)
            setAsEditMode(true)
        }
        visibilityListener?.invoke(true)
        listener?.invoke(true)
    }

    override fun onDestroyView() {
        manager?.destroy()
        manager = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        visibilityListener?.invoke(false)
        listener?.invoke(false)
    }

    companion object {
        private const val ARG_GAME_FILENAME = "gameFilename"

        private var listener: ((Boolean) -> Unit)? = null
        private var visibilityListener: ((Boolean) -> Unit)? = null

        fun newInstance(gameFilename: String): EditControllerDialogFragment =
            EditControllerDialogFragment().apply {
                arguments = Bundle().apply { putString(ARG_GAME_FILENAME, gameFilename) }
            }

        /** Called with true when the editor opens and false when it closes. */
        fun setListener(listener: (Boolean) -> Unit) {
            this.listener = listener
        }

        /** Called with true (hide the host's pad) when the editor opens and false when it closes. */
        fun setVisibilityListener(listener: (Boolean) -> Unit) {
            visibilityListener = listener
        }
    }
}
