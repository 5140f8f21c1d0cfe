/*
 * Bottom sheet that collects a free-text block reason and passes it to the IBlockReason listener
 * given in the constructor. The block button sends the trimmed text and the close icon calls
 * onClickedOutside, and both then dismiss the sheet. Because the sheet cannot be cancelled by back
 * press or an outside touch, one of those two buttons is the only way it closes.
 */
package com.jalviren.customer.dialouge

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.jalviren.customer.R
import com.jalviren.customer.interfaces.IBlockReason
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

/** Rebuilt by the system (after a rotation or a restored process), it has no listener and closes. */
class BlockReasonBottomSheetFragment(private val blockReasonListener: IBlockReason? = null) : BottomSheetDialogFragment() {
    /**
     * Both references are filled in onAttach; activity is set only when the attaching context is
     * an Activity.
     */
    private var activity: Activity? = null
    private var context: Context? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        if (context is Activity) activity = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle)
        // The state-loss variant is used because this can run while the fragment is being
        // restored.
        if (blockReasonListener == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_block_reason_rating, container, false)
        view.findViewById<AppCompatButton>(R.id.btn_block).setOnClickListener {
            // An empty reason is passed on as an empty string, not rejected.
            val reason = view.findViewById<TextInputEditText>(R.id.et_block_reason).text.toString().trim()
            blockReasonListener?.blockReason(reason)
            dismiss()
        }
        view.findViewById<AppCompatImageView>(R.id.btn_close_reason).setOnClickListener {
            blockReasonListener?.onClickedOutside()
            dismiss()
        }
        // Turns off back-press and outside-touch dismissal, so the listener always hears which of
        // the two buttons closed the sheet.
        isCancelable = false
        return view
    }
}
