/*
 * Runs the profile page's requests on the IO scheduler and delivers their results on the main
 * thread into LiveData. refreshProfile also remembers the user id, which setBlock and setTrust
 * need; before it is called they do nothing. Every subscription goes into one CompositeDisposable,
 * which is cleared together with the model.
 */
package com.jalnevik.coincola.ui.personal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.model.network.retrofit.response.user.OtherUserProfileResponse
import com.jalnevik.coincola.support.base.Resource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A user's profile page: the profile, the user's published ads by side ("SELL", "BUY"), and the
 * signed-in user's block and trust of them. A toggle that fails turns back, with its message.
 */
class PersonalViewModel : ViewModel() {

    private val api get() = RetrofitClient.instance.userApi
    private val disposables = CompositeDisposable()
    /**
     * Set only by refreshProfile; loadAds does not set it.
     */
    private var userId: String? = null

    val profile = MutableLiveData<OtherUserProfileResponse>()
    /**
     * Exposed as read-only LiveData and written here by casting back to MutableLiveData.
     */
    val adsResult: LiveData<Resource<*>> = MutableLiveData()
    val blockStatus: LiveData<Boolean> = MutableLiveData()
    val trustStatus: LiveData<Boolean> = MutableLiveData()
    val message = MutableLiveData<String?>()

    fun refreshProfile(userId: String) {
        this.userId = userId
        call(api.getProfileByUserId(userId)) { profile.value = it }
    }

    /** The user's online ads of both sides. */
    fun loadAds(userId: String) {
        // The order of sides fixes the order of the zipped results and the keys of the resulting
        // map.
        val sides = listOf("SELL", "BUY")
        val loads = sides.map { side ->
            api.getUserAdvertisements(userId, 20, 0, "ONLINE", side).map { response ->
                if (!response.success) throw IllegalStateException(response.message)
                // A missing list becomes an empty one. A failed response throws, which makes the
                // whole zip fail.
                response.data?.advertisements ?: ArrayList<MyAdvertisementItemBean>()
            }
        }
        // zip waits for both requests, and if either fails the whole load reports a single error.
        // On success the map looks like {SELL: [...], BUY: [...]}.
        disposables.add(Single.zip(loads) { lists -> sides.zip(lists.map { it as List<*> }).toMap() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (adsResult as MutableLiveData).value = Resource.Success(it) },
                { (adsResult as MutableLiveData).value = Resource.Error(it.message) }))
    }

    fun setBlock(block: Boolean) {
        val id = userId ?: return
        // true sends the block request and false the unblock one.
        toggle(if (block) api.setBlockUser(id) else api.setUnblockUser(id), block, blockStatus as MutableLiveData)
    }

    fun setTrust(trust: Boolean) {
        val id = userId ?: return
        toggle(if (trust) api.setTrustUser(id) else api.setDistrustUser(id), trust, trustStatus as MutableLiveData)
    }

    private fun toggle(request: Single<Response<Void?>?>, value: Boolean, status: MutableLiveData<Boolean>) {
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response?.success == true) {
                    // On success the status takes the requested value.
                    status.value = value
                } else {
                    message.value = response?.message
                    // Setting the opposite value puts the switch back to its state before the tap.
                    status.value = !value
                }
            }, {
                message.value = it.message
                status.value = !value
            }))
    }

    private fun <T> call(request: Single<Response<T?>>, onData: (T) -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val data = response.data
                // A success with null data counts as a failure and shows the response's message.
                if (response.success && data != null) onData(data) else message.value = response.message
            }, { message.value = it.message }))
    }

    override fun onCleared() {
        // Disposes any pending requests, so no result arrives after the model is gone.
        disposables.clear()
    }
}
