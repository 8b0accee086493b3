/*
 * Runs the account network calls through one shared instance: login, SMS code, registration,
 * password reset, first profile setup, portrait upload and profile edits. Each request runs on the
 * RxJava IO scheduler, and its outcome reaches the caller's callback on the main thread. Login
 * with a blank aka, or registration, keeps the token, user info, interests and badges in memory
 * only. setUserBaseInfo must then run to write them to SharedPreferencesUtils. Successful changes
 * are announced through local broadcasts so other screens can refresh.
 */
package com.telririo.gospot.account.model

import android.content.Intent
import android.content.pm.PackageManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telririo.gospot.App
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.user.LoginDto
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserInfoDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.IUserService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The constructor is private, so the only instance is the one reached through INSTANCE.
 */
class UserModel private constructor() {

    /**
     * The Retrofit service is created once and reused by every request this model sends.
     */
    private val mUserService: IUserService = RetrofitManager.instance.createService(IUserService::class.java)

    /**
     * This is tied to the application instance rather than a screen, so broadcasts keep working
     * after the calling screen goes away.
     */
    private val mLocalBroadcastManager: LocalBroadcastManager

    /**
     * This stays empty until a login with a blank aka or a registration succeeds, and
     * setUserBaseInfo sends it as the token.
     */
    private var mToken: String = ""

    /**
     * This is null until login or register succeeds, and setUserBaseInfo dereferences it with !!,
     * so calling setUserBaseInfo first throws.
     */
    private var mUserInfo: UserInfoDTO? = null
    private var mUserInterest: List<UserInterestDTO>? = null
    private var mUserBadges: List<UserBadgeDTO>? = null

    init {
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.instance())
    }

    companion object {
        /**
         * SYNCHRONIZED lazy init makes threads that touch INSTANCE at the same moment still share
         * a single UserModel.
         */
        val INSTANCE: UserModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UserModel() }
    }

    /**
     * Device details are read on the caller's thread before the request is built, so a
     * NameNotFoundException reaches the caller directly and not the callback.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun login(phone: String, pwd: String, callback: (Boolean, String?) -> Unit) {
        val deviceId = SystemUtils.getDeviceId()
        val model = SystemUtils.getModel()
        val deviceBrand = SystemUtils.getDeviceBrand()
        val appVersion = SystemUtils.getAppVersion()
        val sysVersion = SystemUtils.getSystemVersion()
        val loginParams = IUserService.LoginParams(account = phone, appVersion = appVersion,
                deviceId = deviceId, brand = deviceBrand, model = model,
                os = 1, osVersion = sysVersion, password = pwd)
        // map runs on the IO thread, so caching and the login broadcast finish before the callback
        // runs on the main thread.
        mUserService.login(loginParams)
                .subscribeOn(Schedulers.io())
                .map {
                    if (it.isSuccess) {
                        val loginModel = it.data!!
                        mUserInfo = loginModel.userInfo
                        // A non-blank aka means the profile is complete and the session is stored
                        // at once; a blank aka keeps token, badges and interests in memory for
                        // setUserBaseInfo.
                        if (!mUserInfo!!.aka.isNullOrBlank()) {
                            //缓存用户信息
                            SharedPreferencesUtils.login(loginModel.token, loginModel.userInfo, loginModel.interests, loginModel.badges, loginModel.userConfig)
                        } else {
                            mUserBadges = loginModel.badges
                            mUserInterest = loginModel.interests
                            mToken = loginModel.token
                        }
                        //发送登录通知
                        val loginIntent = Intent(BroadcastConstants.LOGIN)
                        // The login broadcast goes out in both branches, including when the
                        // profile still needs a nickname.
                        mLocalBroadcastManager.sendBroadcast(loginIntent)
                    }
                    // The response passes through unchanged, so the observer still sees the
                    // server's own success flag and message.
                    it
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<LoginDto>>() {
                    override fun success(data: Ret<LoginDto>) {
                        // A request that completes but that the server rejects still arrives here,
                        // and it reaches the caller as false with the server's msg.
                        callback(data.isSuccess, data.msg)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        // The base failure handling runs first, and then the caller gets false
                        // with the error model's message.
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }

    fun getSmsCode(phone: String, type: String, callback: (Boolean, String?) -> Unit) {
        // Only the request is sent; no session state is read or changed.
        mUserService.sendSms(IUserService.SendSmsParams(phone, type))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {

                    override fun success(data: Ret<Any>) {
                        callback(data.isSuccess, data.msg)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun register(phone: String, password: String, code: String,
                 callback: (Boolean, String?, IUserService.RegResponseData?) -> Unit) {
        val deviceId = SystemUtils.getDeviceId()
        val model = SystemUtils.getModel()
        val deviceBrand = SystemUtils.getDeviceBrand()
        val appVersion = SystemUtils.getAppVersion()
        val sysVersion = SystemUtils.getSystemVersion()
        // The parameters are positional: phone, password, code, deviceId, brand, model, 1, system
        // version, app version. Keep this order in step with RegParams.
        val regParams = IUserService.RegParams(phone, password, code,
                deviceId, deviceBrand, model, 1, sysVersion, appVersion)
        mUserService.register(regParams)
                .subscribeOn(Schedulers.io())
                .map {
                    if (it.isSuccess) {
                        val data = it.data!!
                        mUserBadges = data.badges
                        mUserInterest = data.types
                        // Registration returns an id, interests, badges and a token. Nothing is
                        // cached, so setUserBaseInfo must run next to store the session.
                        mUserInfo = UserInfoDTO(data.userId)
                        mToken = data.token
                    }
                    it
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<IUserService.RegResponseData>>() {
                    override fun success(data: Ret<IUserService.RegResponseData>) {
                        // The raw response data is passed on, so the caller can read the new
                        // user's id and token.
                        callback(data.isSuccess, data.msg, data.data)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message, null)
                    }
                })
    }

    fun resetPassword(phone: String, newPass: String, smsCode: String, callback: (Boolean, String?) -> Unit) {
        // This needs no token or cached state, so it works while logged out.
        mUserService.resetPassword(IUserService.ResetPasswordParams(phone, newPass, smsCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {
                    override fun success(data: Ret<Any>) {
                        callback(data.isSuccess, data.msg)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }

    /**
     * 设置用户基本信息
     */
    fun setUserBaseInfo(aka: String, gender: Int, callback: (Boolean, String?) -> Unit) {
        // After register, mUserInfo holds only the id; this builds a fresh DTO with that id plus
        // the chosen aka and gender and authorizes it with mToken.
        val userInfo = UserInfoDTO(id = mUserInfo!!.id, aka = aka, gender = gender)
        mUserService.setUserInfo(userInfo, token = mToken)
                .subscribeOn(Schedulers.io())
                .map {
                    //设置基本信息成功后，本地缓存用户信息
                    if (it.isSuccess) {
                        // The in-memory user is updated before it is persisted, so the stored
                        // record includes the new nickname and gender.
                        mUserInfo!!.aka = aka
                        mUserInfo!!.gender = gender
                        // This is where a session from register, or from a login with a blank aka,
                        // is first written to storage, with a null user config.
                        SharedPreferencesUtils.login(this.mToken, mUserInfo!!, this.mUserInterest, this.mUserBadges, null)
                    }
                    it
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {

                    override fun success(data: Ret<Any>) {
                        callback(data.isSuccess, data.msg)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }

    /**
     * 上传头像
     */
    fun uploadPortrait(filePath: String, callback: (Boolean, String) -> Unit) {
        // Two blocking Retrofit calls run in order on the IO thread: first upload the file, then
        // save the returned file name as the user's portrait.
        Observable.create<IUserService.UploadResult> { emitter ->
            val file = File(filePath)
            val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            // The file goes up as the multipart part "file" and keeps its own file name.
            val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
            val uploadCall = mUserService.updatePortrait(body)
            val uploadResp = uploadCall.execute()
            if (uploadResp.isSuccessful && uploadResp.body() != null) {
                val ret = uploadResp.body()!!
                if (ret.isSuccess) {
                    // The user id comes from stored preferences, so this needs a session that has
                    // already been saved.
                    val userId = SharedPreferencesUtils.getUserId()
                    val userInfoDTO = UserInfoDTO(userId)
                    userInfoDTO.portrait = ret.data!!.fileName
                    val userUpdateCall = mUserService.updateUserInfo(userInfoDTO)
                    val updateUserResp = userUpdateCall.execute()
                    // The result is emitted only when both calls succeed; then the cached user
                    // gets the new portrait and PORTRAIT_CHANGE carries it in the "portrait"
                    // extra.
                    if (updateUserResp.isSuccessful && updateUserResp.body()!!.isSuccess) {
                        emitter.onNext(ret.data!!)
                        val userInfo = SharedPreferencesUtils.getUserInfo()!!
                        userInfo.portrait = ret.data!!.fileName
                        SharedPreferencesUtils.saveUserInfo(userInfo)
                        val intent = Intent(BroadcastConstants.PORTRAIT_CHANGE)
                        intent.putExtra("portrait", userInfo.portrait)
                        mLocalBroadcastManager.sendBroadcast(intent)
                        // Returning here skips the empty fallback result below.
                        return@create
                    }
                }
            }
            // Any non-successful response ends here with an empty file name, which success()
            // reports as a failure. An exception thrown inside create goes to the observer as an
            // error.
            emitter.onNext(IUserService.UploadResult(""))
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<IUserService.UploadResult>() {
                    override fun success(data: IUserService.UploadResult) {
                        // A blank file name marks a failed upload, so "" gives false with the
                        // failure text; any other name gives true.
                        if (data.fileName.isNullOrBlank()) {
                            callback(false, "设置头像失败")
                        } else {
                            callback(true, "设置头像成功")
                        }
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }

    /**
     * 更新用户信息
     *
     * @param aka 昵称
     */
    fun updateUserInfo(aka: String, signature: String, birthday: String, city: String, callback: (Boolean, String) -> Unit) {
        // The edit starts from the stored user info, so fields the caller leaves out keep their
        // saved values.
        val userInfo = SharedPreferencesUtils.getUserInfo()
        // A blank aka, city or birthday leaves the stored value as it is. Signature is always
        // overwritten, so passing "" clears it.
        if (!aka.isBlank()) {
            userInfo!!.aka = aka
        }
        userInfo!!.signature = signature
        if (!city.isBlank()) {
            userInfo.city = city
        }
        if (!birthday.isBlank()) {
            // The birthday is parsed with DATE_PATTERN and stored in seconds: a date at
            // 1,000,000,000,000 ms becomes 1,000,000,000.
            val date = DateUtils.parse(birthday, DateUtils.DATE_PATTERN)!!
            userInfo.birthday = date.time / 1000
        }
        // The whole merged user object is sent, not only the changed fields.
        mUserService.updateUserInfoAsy(userInfo)
                .subscribeOn(Schedulers.io())
                .map {
                    if (it.isSuccess) {
                        // The merged object is saved locally and USER_INFO_CHANGE is broadcast
                        // only after the server accepts the update.
                        SharedPreferencesUtils.saveUserInfo(userInfo)
                        val intent = Intent(BroadcastConstants.USER_INFO_CHANGE)
                        mLocalBroadcastManager.sendBroadcast(intent)
                    }
                    it
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {
                    override fun success(data: Ret<Any>) {
                        // The server's success flag and message go straight to the caller.
                        callback(data.isSuccess, data.msg!!)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }
}
