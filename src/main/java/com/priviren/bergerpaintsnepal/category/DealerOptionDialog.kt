/*
 * Shows a dealer's name and its landline and mobile numbers in a full-width dialog, and places a
 * call when a number row is tapped. The Store passed in the arguments is read once in onCreate. It
 * then feeds both the text built in onViewCreated and the numbers dialled by callPhone and
 * callMobile. A tap records the row in tappedRow and then works through the CALL_PHONE permission
 * states: call at once, send the user to the app settings, explain and then request, or request
 * directly. When a request comes back granted, onRequestPermissionsResult uses tappedRow to dial
 * the row that started it.
 */
package com.priviren.bergerpaintsnepal.category

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.model.Store
import com.priviren.bergerpaintsnepal.util.AppUtil
import com.priviren.bergerpaintsnepal.util.PermissionPrefs
import com.priviren.bergerpaintsnepal.util.hide

class DealerOptionDialog : DialogFragment(), View.OnClickListener {

    /**
     * Set in onCreate before any view is built, and every later method reads it.
     */
    private lateinit var dealerDetail: Store
    // The row last tapped, so that a grant calls its numbers.
    private var tappedRow = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dealer_option, container, false)
    }

    /**
     * A denial stores whether the system would still show its rationale. After a "don't ask again"
     * denial, shouldShowRequestPermissionRationale returns false, so the flag becomes true and
     * later taps open the settings dialog instead of sending a request the system would refuse
     * without asking. A grant dials the row recorded in onClick.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            // request code used for the CALL_PHONE permission; a cancelled request brings no
            // result and does nothing
            requestCode == 9003 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CALL_PHONE)
                    PermissionPrefs.setCallPermissionFlag(activity!!, !showRationale)
                } else if (tappedRow == R.id.clMobile) {
                    callMobile()
                } else {
                    callPhone()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callers must put a Store under "DEALER_DETAIL"; without it the !! throws and the dialog
        // cannot be created.
        dealerDetail = arguments?.getParcelable<Store>("DEALER_DETAIL")!!
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val nameBuilder = StringBuilder()
        var first = true
        // Each space-separated word is lowercased, capitalized and rejoined with single spaces, so
        // "RAM PAINT HOUSE" becomes "Ram Paint House". A run of spaces gives empty words, so the
        // original spacing is kept.
        dealerDetail.name?.split(Regex(" "))!!.forEach {
            if (first) {
                first = false
            } else {
                nameBuilder.append(" ")
            }
            val lower = it.toLowerCase()
            val cap = lower.capitalize()
            nameBuilder.append(cap)
        }
        tvName.text = nameBuilder.toString()

        val clPhone = view.findViewById<ConstraintLayout>(R.id.clPhone)
        clPhone.setOnClickListener(this)
        val tvPhone = view.findViewById<TextView>(R.id.tvPhone)

        val clMobile = view.findViewById<ConstraintLayout>(R.id.clMobile)
        clMobile.setOnClickListener(this)
        val tvMobile = view.findViewById<TextView>(R.id.tvMobile)

        val phoneBuilder = StringBuilder()
        first = true
        // Numbers are stored joined by "/", e.g. "4412345/4498765" is shown as "4412345, 4498765".
        // "null" parts are left out with their separators, and a null field adds nothing.
        dealerDetail.contact?.split(Regex("/"))?.filter { it != "null" }?.forEach {
            if (first) {
                first = false
            } else {
                phoneBuilder.append(", ")
            }
            if (it != "null") {
                phoneBuilder.append(it)
            }
        }
        // The row is hidden only when nothing was appended, i.e. no field, a single empty part or
        // only "null" parts.
        if (phoneBuilder.toString().isEmpty()) {
            clPhone.hide()
        } else {
            tvPhone.text = phoneBuilder.toString()
        }

        // Builds the mobile text and shows or hides its row the same way as the landline numbers
        // above.
        val mobileBuilder = StringBuilder()
        first = true
        dealerDetail.mobile?.split(Regex("/"))?.filter { it != "null" }?.forEach {
            if (first) {
                first = false
            } else {
                mobileBuilder.append(", ")
            }
            if (it != "null") {
                mobileBuilder.append(it)
            }
        }
        if (mobileBuilder.toString().isEmpty()) {
            clMobile.hide()
        } else {
            tvMobile.text = mobileBuilder.toString()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog gets its content, so it is done
        // here on the newly created dialog rather than once the view exists.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }


    override fun onStart() {
        super.onStart()
        // Stretches the window across the screen width while its height still fits the rows. The
        // window exists by onStart because the dialog was built in onCreateDialog.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onClick(v: View?) {
        // Recorded before the permission check so that a later grant in onRequestPermissionsResult
        // dials the same row. A null view stores 0, which that method treats like the landline
        // row.
        tappedRow = v?.id ?: 0
        when (v?.id) {
            R.id.clPhone -> {
                // Checks four cases in order. If the permission is held, it calls. If the stored
                // flag says further requests are blocked, it offers the app's settings page. If
                // the system wants a rationale, it explains before requesting. Otherwise it
                // requests at once. Every request uses code 9003, which onRequestPermissionsResult
                // matches.
                if (PermissionPrefs.hasCallPermission(context!!)) {
                    callPhone()
                } else if (PermissionPrefs.getCallPermissionFlag(context!!)) {
                    AppUtil.showDialog(context!!,
                            message = "In order to make call from this app, you should permit this app.",
                            positiveText = "Ok",
                            positiveAction = Runnable {
                                // Opens this app's details page in the system settings, where the
                                // permission can be granted by hand. The flags start it in its own
                                // task and keep it out of history and recents.
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse("package:" + context!!.packageName)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                startActivity(intent)
                            })
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CALL_PHONE)) {
                    AppUtil.showDialog(context!!,
                            message = "In order to make call from this app, you should permit this app.",
                            positiveText = "OK",
                            positiveAction = Runnable {
                                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 9003)
                            })
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 9003)
                }
            }
            // Follows the same permission flow as the landline row, ending in callMobile instead
            // of callPhone.
            R.id.clMobile -> {
                if (PermissionPrefs.hasCallPermission(context!!)) {
                    callMobile()
                } else if (PermissionPrefs.getCallPermissionFlag(context!!)) {
                    AppUtil.showDialog(context!!,
                            message = "In order to make call from this app, you should permit this app.",
                            positiveText = "Ok",
                            positiveAction = Runnable {
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse("package:" + context!!.packageName)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                startActivity(intent)
                            })
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CALL_PHONE)) {
                    AppUtil.showDialog(context!!,
                            message = "In order to make call from this app, you should permit this app.",
                            positiveText = "OK",
                            positiveAction = Runnable {
                                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 9003)
                            })
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 9003)
                }
            }
        }
    }

    /**
     * Splits the contact field on "/" and drops "null" parts, exactly as onViewCreated does, so
     * the numbers offered match what the row shows. With two or more numbers, such as
     * "4412345/4498765", a list dialog lets the user pick one; a single number is dialled straight
     * away. ACTION_CALL places the call directly, which is why CALL_PHONE is checked first in
     * onClick.
     */
    private fun callPhone() {
        val phones = dealerDetail.contact?.split(Regex("/"))?.filter { it != "null" }
        phones?.let { contact ->
            if (contact.size > 1) {
                val builder = AlertDialog.Builder(context)
                val array = contact.toTypedArray()
                // Tapping item i dials array[i] and then closes the chooser.
                builder.setItems(array) { dialog: DialogInterface, i: Int ->
                    val intent = Intent(Intent.ACTION_CALL)
                    intent.data = Uri.parse("tel:${array[i]}")
                    startActivity(intent)
                    dialog.dismiss()
                }
                builder.create().show()
            } else {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:${contact[0]}")
                startActivity(intent)
            }
        }
    }

    /**
     * Mirrors callPhone for the mobile field. It runs from a mobile-row tap, or from a grant when
     * tappedRow is clMobile.
     */
    private fun callMobile() {
        val mobiles = dealerDetail.mobile?.split(Regex("/"))?.filter { it != "null" }
        mobiles?.let { mobile ->
            if (mobile.size > 1) {
                val builder = AlertDialog.Builder(context)
                val array = mobile.toTypedArray()
                builder.setItems(array) { dialog: DialogInterface, i: Int ->
                    val intent = Intent(Intent.ACTION_CALL)
                    intent.data = Uri.parse("tel:${array[i]}")
                    startActivity(intent)
                    dialog.dismiss()
                }
                builder.create().show()
            } else {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:${mobile[0]}")
                startActivity(intent)
            }
        }
    }


}
