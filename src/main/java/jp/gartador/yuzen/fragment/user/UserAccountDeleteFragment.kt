/*
 * Shows an account deletion screen where four confirmation check boxes must all be ticked before
 * the delete button becomes active. A yes/no dialog then sends the cancel request through one of
 * two view models, chosen by CommonMethod.isOptionEnabled(). A KeyboardHeightObserver reports the
 * keyboard height, which is applied to a spacer view at the bottom of the constraint layout so the
 * buttons stay above the keyboard. onPause drops the watcher and onResume recreates it.
 * onViewCreated starts collectors that run while the view is STARTED, and showDeletedScreen swaps
 * the content for the deleted layout and makes back press finish the task.
 */
package jp.gartador.yuzen.fragment.user

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.util.KeyboardHeightObserver
import util.bindCommonHandlers

import jp.gartador.yuzen.R
import jp.gartador.yuzen.RootActivityImpl
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment
import jp.gartador.yuzen.common.method.CommonMethod
import jp.gartador.yuzen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.yuzen.fragment.ui.components.InputFields
import jp.gartador.yuzen.omiseapp.viewmodel.UserAccountDeleteViewModel
import jp.gartador.yuzen.omiseapp.viewmodel.external.GNoteViewModel

import kotlinx.coroutines.launch

/**
 * Registers itself as the keyboard height listener and, after deletion, as the touch listener of
 * the root view.
 */
class UserAccountDeleteFragment : AbstractCommonFragment(), KeyboardHeightObserver.KeyboardHeightListener, View.OnTouchListener {

    private lateinit var rootView:View
    internal lateinit var rootActivity: RootActivityImpl
    private var keyboardWatcher: KeyboardHeightObserver? = null

    private lateinit var checkBox1: CheckBoxTextCell
    private lateinit var checkBox2: CheckBoxTextCell
    private lateinit var checkBox3: CheckBoxTextCell
    private lateinit var checkBox4: CheckBoxTextCell
    /**
     * Mirror the four check boxes. updateDeleteButtonState reads them, and bindViews resets them
     * to false each time the view is built.
     */
    private var checked1 = false
    private var checked2 = false
    private var checked3 = false
    private var checked4 = false
    /**
     * Set only by showDeletedScreen; onResume reads it to choose left nav code 3 instead of 1.
     */
    private var accountDeleted = false
    internal lateinit var opinionText: EditText
    private lateinit var deleteButton: Button
    private lateinit var backButton: Button


    internal var viewModel: UserAccountDeleteViewModel? = null
    /**
     * Created only when the option is enabled, so in the other mode it stays null and every ?.
     * call on it does nothing.
     */
    internal var externalViewModel: GNoteViewModel? = null

    private var deleteLayout: ConstraintLayout? = null
    /**
     * Built on the first positive keyboard height and then only resized; onDestroy detaches it
     * from its parent.
     */
    private var keyboardSpacer: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootActivity = activity as RootActivityImpl
        // Scoped to this fragment, so it lives as long as the fragment does.
        viewModel = ViewModelProvider(this, UserAccountDeleteViewModel.ViewModelFactory(rootActivity))[UserAccountDeleteViewModel::class.java]
        if (CommonMethod.isOptionEnabled()) {
            externalViewModel = ViewModelProvider(this, GNoteViewModel.ExternalDeleteViewModelFactory(rootActivity)).get(GNoteViewModel::class.java)
        }
        // Started here for the first resume; onResume builds a new one only after onPause has
        // cleared this field.
        keyboardWatcher = KeyboardHeightObserver(rootActivity)
        keyboardWatcher!!.setListener(this)
        keyboardWatcher!!.start()
        rootView = inflater.inflate(R.layout.fragment_user_account_delete, container, false)
        bindViews(rootView)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        if (keyboardWatcher != null) {
            keyboardWatcher!!.setListener(null)
            keyboardWatcher = null
        }
        if (keyboardSpacer != null) {
            // The spacer was added to deleteLayout at runtime, so it is taken out of its parent
            // explicitly before the reference is dropped.
            if (keyboardSpacer!!.parent != null) (keyboardSpacer!!.parent as ViewGroup).removeView(keyboardSpacer)
            keyboardSpacer = null
        }
    }

    override fun onPause() {
        super.onPause()
        // View model state is reset on every pause, while the screen's own check box flags are
        // kept.
        viewModel?.resetState()
        if (CommonMethod.isOptionEnabled()) {
            externalViewModel?.reset()
        }
        // The listener is detached and the watcher dropped on pause. onResume creates a new one,
        // so keyboard height changes reach this screen again afterwards.
        keyboardWatcher?.setListener(null)
        keyboardWatcher = null
    }

    override fun onResume() {
        super.onResume()
        // The field is null only after onPause, so the first resume following onCreateView reuses
        // the watcher already started there.
        if (keyboardWatcher == null) {
            keyboardWatcher = KeyboardHeightObserver(rootActivity)
            keyboardWatcher!!.setListener(this)
            keyboardWatcher!!.start()
        }
        rootActivity.clearPendingFlag()
        val ft = rootActivity.fragmentV2
        if (ft != null) {
            // Nav codes depend on whether deletion has happened. For example, a resume after
            // deletion sets left icon and listener to 3, otherwise 1; the right side is 4 in both
            // cases.
            if(accountDeleted){
                ft.setLeftNavIcon(3)
                ft.setLeftClickListener(3)
                ft.setRightNavIcon(4)
            } else {
                ft.setLeftNavIcon(1)
                ft.setLeftClickListener(1)
                ft.setRightNavIcon(4)
            }
            ft.setRightClickListener(4)
            // The background task starts only when fragmentV2 exists.
            rootActivity.startBackgroundTask(true)
        }
        if(rootActivity.mainFragment != null)
            rootActivity.setFragmentVisible(false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> tracker.track(TAG, "move_omise_search_app", null)
            MotionEvent.ACTION_MOVE -> {}
            MotionEvent.ACTION_UP -> {}
        }
        return true
    }

    /**
     * A positive height either creates the spacer or resizes it. For example, 800 then 600 pixels
     * gives one spacer resized from 800 to 600. Zero or less shrinks an existing spacer to height
     * 0 instead of removing it.
     */
    override fun onKeyboardHeightChanged(keyboardHeight: Int, orientation: Int) {
        Log.d(TAG, "onNotifyKeyboardHeightChanged in pixels: $keyboardHeight")
        if (keyboardHeight > 0) {
            if (keyboardSpacer == null) {
                // Spacer below the buttons that keeps them above the keyboard
                val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    keyboardHeight
                )
                val ll = LinearLayout(rootActivity)
                ll.orientation = LinearLayout.VERTICAL
                ll.layoutParams = params
                // ConstraintSet connects views by id, so the runtime view needs a generated id
                // before constraints are set.
                ll.id = View.generateViewId()
                deleteLayout?.addView(ll)
                val set = ConstraintSet()
                set.clone(deleteLayout)
                set.connect(ll.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // Pins the buttons row on top of the spacer, so growing the spacer pushes the
                // buttons up by the keyboard height.
                set.connect(R.id.buttons_linearLayout, ConstraintSet.BOTTOM, ll.id, ConstraintSet.TOP)
                set.applyTo(deleteLayout)
                keyboardSpacer = ll
            } else {
                val params = keyboardSpacer!!.layoutParams
                params.height = keyboardHeight
                keyboardSpacer!!.layoutParams = params
            }
        } else {
            if (keyboardSpacer != null) {
                val params = keyboardSpacer!!.layoutParams
                params.height = 0
                keyboardSpacer!!.layoutParams = params
            }
        }
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // When the keyboard hides, focus is requested on the layout container.
            deleteLayout?.requestFocus()
        }
    }

    private fun bindViews(view: View) {
        // The view is freshly inflated, so flags and the spacer reference are reset to match the
        // new, unticked views.
        checked1 = false
        checked2 = false
        checked3 = false
        checked4 = false
        deleteLayout = view.findViewById<View>(R.id.delete_ConstraintLayout) as ConstraintLayout
        keyboardSpacer = null
        checkBox1 = view.findViewById<CheckBoxTextCell>(R.id.checkbox1)!!
        checkBox1.setup(InputFields.getPlaceholderColorHex(rootActivity), InputFields.getActiveButtonColorHex(rootActivity), "#FFFFFFFF")
        checkBox1.setText(this.getString(R.string.delete_check_item_text1))
        // The line height dimension is chosen by SDK level: API 28 (P) and above use the _v28
        // resource.
        checkBox1.setTextLineHeight(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P  ) this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28) else this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height))
        checkBox1.setMultiline(true)
        checkBox1.setOnClickListener {
            // The flag is set to the negation of the current state, written back to the cell, and
            // the button state is re-evaluated.
            checked1 = !checkBox1.isChecked()
            checkBox1.setChecked(checked1,true)
            updateDeleteButtonState()
        }
        checkBox2 = view.findViewById<CheckBoxTextCell>(R.id.checkbox2)!!
        checkBox2.setup(InputFields.getPlaceholderColorHex(rootActivity), InputFields.getActiveButtonColorHex(rootActivity), "#FFFFFFFF")
        checkBox2.setText(this.getString(R.string.delete_check_item_text2))
        checkBox2.setTextLineHeight(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P  ) this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28) else this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height))
        checkBox2.setMultiline(true)
        checkBox2.setOnClickListener {
            checked2 = !checkBox2.isChecked()
            checkBox2.setChecked(checked2, true)
            updateDeleteButtonState()
        }
        checkBox3 = view.findViewById<CheckBoxTextCell>(R.id.checkbox3)!!
        checkBox3.setup(InputFields.getPlaceholderColorHex(rootActivity), InputFields.getActiveButtonColorHex(rootActivity), "#FFFFFFFF")
        checkBox3.setText(this.getString(R.string.delete_check_item_text3))
        checkBox3.setTextLineHeight(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P  ) this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28) else this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height))
        checkBox3.setMultiline(true)
        checkBox3.setOnClickListener {
            checked3 = !checkBox3.isChecked()
            checkBox3.setChecked(checked3, true)
            updateDeleteButtonState()
        }
        checkBox4 = view.findViewById<CheckBoxTextCell>(R.id.checkbox4)!!
        checkBox4.setup(InputFields.getPlaceholderColorHex(rootActivity), InputFields.getActiveButtonColorHex(rootActivity), "#FFFFFFFF")
        checkBox4.setText(this.getString(R.string.delete_check_item_text4))
        checkBox4.setTextLineHeight(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P  ) this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28) else this@UserAccountDeleteFragment.resources.getDimension(R.dimen.fragment_user_account_textview_line_height))
        checkBox4.setMultiline(true)
        checkBox4.setOnClickListener {
            checked4 = !checkBox4.isChecked()
            checkBox4.setChecked(checked4, true)
            updateDeleteButtonState()
        }
        opinionText = view.findViewById<EditText>(R.id.opinion_edit_text)!!

        // Without a payment registration the check boxes and the opinion field are disabled, so
        // the flags stay false and the delete button stays inactive.
        val isPaymentRegistered = isPaymentRegistered()

        // View.setOnClickListener marks a view clickable, so these assignments must come after the
        // listeners are attached to take effect.
        checkBox1.isClickable = isPaymentRegistered
        checkBox2.isClickable = isPaymentRegistered
        checkBox3.isClickable = isPaymentRegistered
        checkBox4.isClickable = isPaymentRegistered
        opinionText.isEnabled = isPaymentRegistered

        deleteButton = view.findViewById<Button>(R.id.do_delete_button)!!
        // Deletion needs a second confirmation: only the yes button calls submitDeletion, and
        // setCancelable(false) stops the dialog from being dismissed without a choice.
        deleteButton.bindCommonHandlers {
            val builder = AlertDialog.Builder(rootActivity)
            builder.setMessage( getString(R.string.delete_final_check_text) )
                .setPositiveButton(getString(R.string.dialog_button_yes),
                    DialogInterface.OnClickListener { dialog, id ->
                        submitDeletion()
                    })
                .setNegativeButton(getString(R.string.dialog_button_no),
                    DialogInterface.OnClickListener { dialog, id ->  })
                .setCancelable(false)
            builder.create()
            builder.show()
        }
        backButton = view.findViewById<Button>(R.id.back_button)!!
        backButton.setOnClickListener {
            // Returns to the previous screen by popping the activity's back stack.
            rootActivity.supportFragmentManager.popBackStack()
        }
        // All flags are false at this point, so the button starts in its inactive style.
        updateDeleteButtonState()
    }

    /**
     * Only when all four flags are true does the button get the active delete style and become
     * clickable; otherwise it uses the grey drawable and #A2A2A2 text and is not clickable.
     */
    private fun updateDeleteButtonState() {
        var isClickable = false
        if (checked1 && checked2 && checked3 && checked4) {
            InputFields.applyDeleteButtonStyle(rootActivity, deleteButton)
            isClickable = true
        } else {
            deleteButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            deleteButton.setTextColor(Color.parseColor("#A2A2A2"))
        }
        deleteButton.isClickable = isClickable
    }

    private fun submitDeletion() {
        if (CommonMethod.isOptionEnabled()) {
            // In option mode the external view model is called without the opinion text; the other
            // branch sends the entered text as well.
            externalViewModel?.requestCancel(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID)
        } else {
            viewModel?.requestCancel(rootActivity.container_app_id, RootActivityImpl.user_data.user_ID, opinionText.text.toString())
        }
    }

    private fun isPaymentRegistered(): Boolean {

        // Returns true only when account data exists and its registration is non-null.
        val result = rootActivity.omiseViewModel.getAccountData() != null && rootActivity.omiseViewModel.getAccountData()!!.getRegistration() != null
        return result

    }

    /**
     * Marks the account as deleted and replaces the whole content of deleteLayout with the deleted
     * layout, which also discards the keyboard spacer's place in it. The left nav is switched to
     * code 3, and back presses then finish the task.
     */
    internal fun showDeletedScreen() {
        accountDeleted = true
        val layout = deleteLayout
        if (layout != null) {
            layout.removeAllViews()
            layoutInflater.inflate(R.layout.user_account_deleted, layout)
            if (rootActivity.allowExit) {
                rootView.setOnTouchListener(this)
            }
        }
        rootActivity.fragmentV2.setLeftNavIcon(3)
        rootActivity.fragmentV2.setLeftClickListener(3)
        // Set before the callback is built, so the callback below starts out enabled.
        rootActivity.exitOnBackPressed = true

        // Back press closes the app once the account is deleted
        rootActivity.onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(rootActivity.exitOnBackPressed) {
                // The callback is tied to viewLifecycleOwner, so it is removed when this
                // fragment's view is destroyed.
                override fun handleOnBackPressed() {
                    rootActivity.finishAndRemoveTask()
                }
            })
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // repeatOnLifecycle restarts collection each time the view reaches STARTED and cancels it
        // when the view stops.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeDeleteState(this@UserAccountDeleteFragment)
            }
        }
        // The second observer runs only in option mode, matching when externalViewModel is
        // created.
        if (CommonMethod.isOptionEnabled()) {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    observeDeleteUiState(this@UserAccountDeleteFragment)
                }
            }
        }
    }
}
