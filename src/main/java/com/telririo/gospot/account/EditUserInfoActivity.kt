/*
 * Lets the user edit their profile card: initUserInfo fills the fields from the user info cached
 * in SharedPreferencesUtils, and onSaveClick sends the field texts to EditUserInfoPresenter. The
 * portrait goes through several steps. A tap on ib_head opens PhotoPopupWindow, which checks
 * permissions (request codes 200 and 300) and then opens the gallery or the camera. Either result
 * reaches onActivityResult and goes to cropPic, and the crop result triggers uploadPortrait. The
 * camera step and the crop step each share a file in FileUtils.getRootDirectory, "head_temp" and
 * "crop.png", which later steps look up again by name. setHead and showToast implement
 * IEditUserInfoView for the presenter.
 */
package com.telririo.gospot.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bumptech.glide.Glide
import com.orhanobut.logger.Logger
import com.telririo.gospot.R
import com.telririo.gospot.account.presenter.EditUserInfoPresenter
import com.telririo.gospot.account.view.IEditUserInfoView
import com.telririo.gospot.account.view.PhotoPopupWindow
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.dto.user.UserInfoDTO
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.FileUtils
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.common.util.PopupWindowUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.view.EditTextLengthFilter
import com.telririo.gospot.common.view.PushToast

import java.io.File
import java.util.Calendar
import java.util.Date

class EditUserInfoActivity : IconNavBaseActivity(), IEditUserInfoView {

    private var REQUEST_IMAGE_GET = 0 //打开相册
    private val REQUEST_IMAGE_CAPTURE = 1 //打开相机
    private val REQUEST_CROP = 3
    /**
     * The camera writes its photo under this name, and onActivityResult finds it again through
     * FileUtils.getFileUri with the same name, so both places must use one value.
     */
    private val IMAGE_FILE_NAME = "head_temp"

    /**
     * The presenter is given this activity as its IEditUserInfoView.
     */
    private val mPresenter = EditUserInfoPresenter(this)
    /**
     * This is set when the activity object is built, before onCreate, so the `!!` throws if no
     * user info is cached.
     */
    private val mUser: UserInfoDTO = SharedPreferencesUtils.getUserInfo()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, so this order is required.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_edit_user_info)

        findViewById<TextView>(R.id.tv_title).text = "我的名片"
        findViewById<TextView>(R.id.tv_sub_title).text = "设置你的街头名片"
        findViewById<TextView>(R.id.tv_sub_title).setTextColor(resources.getColor(R.color.text_gray_dark, null))
        findViewById<TextView>(R.id.tv_sub_title).typeface = Typeface.DEFAULT //默认字体
        findViewById<TextView>(R.id.tv_sub_title).textSize = 10f

        //状态栏白色背景，黑色字体
        val decorView = window.decorView
        // Content is laid out under the status bar, and the light-status-bar flag gives dark icons
        // on the white background.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // The label's activated state tracks whether the field has non-blank text; it is updated
        // only when focus leaves the field, not on every keystroke.
        findViewById<EditText>(R.id.et_aka).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                findViewById<TextView>(R.id.tv_aka).isActivated = (view as EditText).text.toString().isNotBlank()
            }
        }
        // The aka field gets limit 18 and the signature field gets 36, both through
        // EditTextLengthFilter.
        findViewById<EditText>(R.id.et_aka).filters = arrayOf<InputFilter>(EditTextLengthFilter(18))
        // Clearing focus on Done fires the focus listener above, so the label updates. Returning
        // false leaves the action unconsumed, so the IME still does its default handling.
        findViewById<EditText>(R.id.et_aka).setOnEditorActionListener{ view: TextView, actionId: Int, keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view.clearFocus()
            }
            false
        }

        findViewById<EditText>(R.id.et_signature).filters = arrayOf<InputFilter>(EditTextLengthFilter(36))
        findViewById<EditText>(R.id.et_signature).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                findViewById<TextView>(R.id.tv_signature).isActivated = (view as EditText).text.toString().isNotBlank()
            }
        }
        findViewById<EditText>(R.id.et_signature).setOnEditorActionListener{ view: TextView, actionId: Int, keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view.clearFocus()
            }
            false
        }

        // TYPE_NULL keeps the soft keyboard from opening; the field is filled only by the picker,
        // which opens when the field gains focus or is tapped while it has focus.
        findViewById<EditText>(R.id.et_birthday).inputType = InputType.TYPE_NULL
        findViewById<EditText>(R.id.et_birthday).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) { //获取焦点时
                SystemUtils.hideInput(view)
                showBirthdayPicker()
            }
        }
        findViewById<EditText>(R.id.et_birthday).setOnClickListener { showBirthdayPicker() }

        // Works the same way as the birthday field: no keyboard, and the value comes only from
        // showCityPicker.
        findViewById<EditText>(R.id.et_city).inputType = InputType.TYPE_NULL
        findViewById<EditText>(R.id.et_city).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) { //获取焦点时
                SystemUtils.hideInput(view)
                showCityPicker()
            }
        }
        findViewById<EditText>(R.id.et_city).setOnClickListener { showCityPicker() }

        // PushToast is set up with this activity before any of the showError calls below can run.
        PushToast.INSTANCE.init(this)

        findViewById<ImageButton>(R.id.ib_head).setOnClickListener {
            val menuWindow = PhotoPopupWindow(this, { //选择相册
                // The gallery path needs WRITE_EXTERNAL_STORAGE. If it is missing, code 200 is
                // requested and onRequestPermissionsResult opens the gallery once it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 200)
                }
                else {
                    openPicActivity()
                }
            }, { //选择拍照
                // The camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is
                // missing, both are requested under code 300.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), 300)
                }
                else {
                    openCamera()
                }
            })
            menuWindow.showAtLocation(window.decorView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }

        findViewById<Button>(R.id.nav_bt_save).visibility = View.VISIBLE

        initUserInfo()
    }

    private fun initUserInfo() {
        // Each field and its label are filled only when the cached value is non-blank or non-null;
        // otherwise the field stays empty and the label stays inactive.
        if (!mUser.aka.isNullOrBlank()) {
            findViewById<EditText>(R.id.et_aka).setText(mUser.aka)
            findViewById<TextView>(R.id.tv_aka).isActivated = true
        }
        if (!mUser.signature.isNullOrBlank()) {
            findViewById<EditText>(R.id.et_signature).setText(mUser.signature)
            findViewById<TextView>(R.id.tv_signature).isActivated = true
        }
        if (mUser.birthday != null) {
            // The cached birthday is in seconds and Date needs milliseconds, so 86400 becomes
            // 86400000.
            val date = Date(mUser.birthday!! * 1000)
            findViewById<EditText>(R.id.et_birthday).setText(DateUtils.format(date))
            findViewById<TextView>(R.id.tv_birthday).isActivated = true
        }
        if (!mUser.city.isNullOrBlank()) {
            findViewById<EditText>(R.id.et_city).setText(mUser.city)
            findViewById<TextView>(R.id.tv_city).isActivated = true
        }
        if (!mUser.portrait.isNullOrBlank()) {
            // The portrait URL is asked for at 170 by 170 and Glide crops it to a circle; with no
            // portrait, the default image is shown.
            Glide.with(this)
                    .load(ImageUtils.getPortraitUrl(mUser.portrait!!, 170, 170))
                    .circleCrop()
                    .into(findViewById<ImageButton>(R.id.ib_head))
        } else {
            findViewById<ImageButton>(R.id.ib_head).setImageResource(R.mipmap.mine_head_default)
        }
    }

    //打开相册
    fun openPicActivity() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The gallery is started only if some activity can handle ACTION_PICK; otherwise an error
        // toast is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_GET)
        } else {
            PushToast.INSTANCE.showError("未找到图片查看器")
        }
    }

    //打开相机
    fun openCamera() {
        // Each capture overwrites the same head_temp file. The FileProvider authority string must
        // match the provider declared for the app.
        val file = File(FileUtils.getRootDirectory(this), IMAGE_FILE_NAME)

        //常规相机操作
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                this,
                "com.telririo.gospot.fileprovider",
                file
            ))

        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    //显示出生日期选择器
    private fun showBirthdayPicker() {
        // The picker opens on today. Its range runs from January 1, 1900 (Calendar months start at
        // 0) to the current moment, so a future birthday cannot be chosen.
        val selectedDate = Calendar.getInstance()//系统当前时间
        val startDate = Calendar.getInstance()
        startDate.set(1900, 0, 1)
        val endDate = Calendar.getInstance()
        // The picked date is formatted with DateUtils.format, the same call initUserInfo uses. So
        // et_birthday, and the birthday string onSaveClick sends, is always in that format or
        // empty.
        val pvTime = TimePickerBuilder(this@EditUserInfoActivity, OnTimeSelectListener { date, _ ->
            findViewById<EditText>(R.id.et_birthday).setText(DateUtils.format(date))
            findViewById<TextView>(R.id.tv_birthday).isActivated = true
        }).setCancelColor(resources.getColor(R.color.text_black, null))
            .setSubmitColor(resources.getColor(R.color.text_black, null))
            .setOutSideColor(resources.getColor(R.color.clear, null))
            .setRangDate(startDate, endDate)
            .setDate(selectedDate)
            .build()
        pvTime.show()
    }

    //显示城市选择器
    private fun showCityPicker() {
        // String.replace removes every "市" in the picked name, so "广州市" is stored as "广州".
        PopupWindowUtils.showCityPicker(this) { _, city ->
            findViewById<EditText>(R.id.et_city).setText(city.replace("市",""))
            findViewById<TextView>(R.id.tv_city).isActivated = true
        }
    }

    //权限的回调
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only grantResults[0] is checked. For code 300 that is the CAMERA result, because CAMERA
        // comes first in the request. An empty array, as from a cancelled request, goes to the
        // error branch.
        when (requestCode) {
            200 -> { //读写相册的权限验证
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPicActivity() //调用打开相册的方法
                } else {
                    PushToast.INSTANCE.showError("获取相册权限失败")
                }
            }
            300 -> { //摄像的权限验证
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera() //调用打开相机的方法
                } else {
                    PushToast.INSTANCE.showError("获取摄像权限失败")
                }
            }
        }
    }

    //拍照或打开相册的结果回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled gallery, camera or crop returns here, so a crop that was not finished never
        // reaches uploadPortrait.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        Logger.d("拍照结果:" + data)
        // The codes 0, 1 and 3 must stay distinct; both the gallery and the camera branches feed
        // into cropPic, whose result arrives as REQUEST_CROP and triggers the upload.
        when (requestCode) {
            REQUEST_IMAGE_GET -> {
                // If the gallery returns no data, the URI is null and cropPic is still called with
                // it.
                val photoUri = data?.data
                cropPic(photoUri)
            }
            REQUEST_CROP -> uploadPortrait()
            REQUEST_IMAGE_CAPTURE -> {
                // The camera result does not carry the photo, so its URI is built again from
                // IMAGE_FILE_NAME.
                val fileUri = FileUtils.getFileUri(this, IMAGE_FILE_NAME)
                cropPic(fileUri)
            }
        }
    }

    //需要对头像进行裁剪
    private fun cropPic(uri: Uri?) {
        // Deleting an old crop.png means the file uploaded after REQUEST_CROP can only be this
        // crop's output, not one left over from before.
        val file = File(FileUtils.getRootDirectory(this), "crop.png")//直接保存为png图片
        if (file.exists()) {
            file.delete()
        }
        val imageUri = Uri.fromFile(file)

        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        intent.putExtra("crop", "true")
        // The crop is fixed at 1:1 and scaled to 720 by 720. With return-data false, the image
        // comes back only through the EXTRA_OUTPUT file, not as a bitmap in the result intent.
        intent.putExtra("aspectX", 1) //裁剪的比例
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 720) //切出来时的缩放大小
        intent.putExtra("outputY", 720)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", false)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString())
        startActivityForResult(intent, REQUEST_CROP)
    }

    private fun uploadPortrait() {
        // This is the same crop.png path cropPic gave the crop activity; the presenter receives
        // its absolute path.
        val file = File(FileUtils.getRootDirectory(this), "crop.png")
        mPresenter.uploadPortrait(file.absolutePath)
    }

    override fun setHead(path: String) {
        // The file at path is decoded in full and rounded by ImageUtils.toRoundBitmap before it is
        // shown on the portrait button.
        val bitmap = BitmapFactory.decodeFile(path)
        findViewById<ImageButton>(R.id.ib_head).setImageBitmap(ImageUtils.toRoundBitmap(bitmap))
    }

    override fun showToast(msg: String, type: Int) {
        PushToast.INSTANCE.showToast(msg, type)
    }

    /** 点击【保存】 **/
    override fun onSaveClick(view: View) {
        val aka = findViewById<EditText>(R.id.et_aka).text.toString()
        // Only aka is required. Signature, birthday and city may be empty and are passed on
        // exactly as the fields hold them.
        if (aka.isBlank()) {
            PushToast.INSTANCE.showError("请输入你的绰号（AKA）")
            return
        }

        val signature = findViewById<EditText>(R.id.et_signature).text.toString()
        val birthday = findViewById<EditText>(R.id.et_birthday).text.toString()
        val city = findViewById<EditText>(R.id.et_city).text.toString()

        mPresenter.saveUserInfo(aka, signature, birthday, city)
    }
}
