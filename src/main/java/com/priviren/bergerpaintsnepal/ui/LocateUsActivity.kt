/*
 * Shows a list of stores that grows 10 at a time, read from a remote store API when the device is
 * online and from StoreDao when it is not, with a search box that switches the list to keyword
 * results. Online requests go through GetResponseTask with one of four Listener objects. Each
 * onMessage parses the reply's "data" array into Store objects and writes each through StoreDao.
 * It then either replaces dealers and rebinds the adapter (first page or new search) or appends to
 * it and notifies it (later pages). The fields dealers, adapter, offset, searchOffset and
 * loadingMore are shared by these callbacks, the scroll listener, the text watcher and
 * loadMoreData, which pages either the unfiltered list or the search depending on whether the
 * search text is empty.
 */
package com.priviren.bergerpaintsnepal.ui

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher

import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.DealerAdapter
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.category.DealerOptionDialog
import com.priviren.bergerpaintsnepal.data.loader.StoreDao
import com.priviren.bergerpaintsnepal.model.Store
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isNetworkConnected
import com.priviren.bergerpaintsnepal.util.show

import kotlinx.android.synthetic.main.activity_locate_us.*

import org.json.JSONObject
import java.net.URLEncoder

class LocateUsActivity : AppCompatActivity(){

    /**
     * The list every adapter built here wraps. First-page and search replies replace it with a new
     * list, so the adapter must be rebuilt; load-more paths append to it, so the adapter only
     * needs a notify.
     */
    private var dealers: ArrayList<Store>?=null
    private var adapter: DealerAdapter?=null
    /**
     * Set while a page request or offline page read is in progress; the scroll listener checks it
     * so reaching the bottom again does not start a second load for the same page.
     */
    private var loadingMore = false
    /**
     * Start index for the unfiltered store list, stepped by 10 per page. loadMoreData raises it
     * before the request and loadMoreCallback.onWarning lowers it back. Example: with pages 0 and
     * 10 loaded, the third request uses 20, and a failure returns offset to 10.
     */
    private var offset = 0
    /**
     * Same paging counter for keyword search, reset to 0 whenever the search text changes to a
     * non-empty value.
     */
    private var searchOffset = 0

    /**
     * Handles later pages of the unfiltered list requested by loadMoreData; rlLoadMore is the
     * footer indicator shown while the request runs.
     */
    private val loadMoreCallback = object:Listener{
        override fun onReset() {
            log("connecting: http://paintapp.example/api/store?offset=" + offset)
            rlLoadMore.show()
            loadingMore = true
        }

        override fun onMessage(response: String) {
            rlLoadMore.hide()
            loadingMore = false
            try {
                val rootJson = JSONObject(response)
                val data = rootJson.getJSONArray("data")
                // parsing store data
                for (i in 0 until data.length()) {
                    val dataJson = data.getJSONObject(i)
                    val store = Store()
                    store.storeId = (dataJson.getInt("id"))
                    store.name = (dataJson.getString("name"))
                    store.contact = (dataJson.getString("contact_number"))
                    store.mobile = (dataJson.getString("mobile_number"))
                    store.zone = (dataJson.getString("zone"))
                    store.district = (dataJson.getString("district"))
                    store.municipality = (dataJson.getString("municipality"))
                    store.wardNo = (dataJson.getInt("ward_no"))
                    store.tole = (dataJson.getString("tole"))
                    store.contactPerson = (dataJson.getString("contact_person"))
                    store.email = (dataJson.getString("email"))
                    store.location = (dataJson.getString("location"))

                    // Updates the stored row when storeExists reports this id and inserts
                    // otherwise; the store is then appended to the shown list.
                    val dao = StoreDao(this@LocateUsActivity)
                    if (dao.storeExists(store.storeId))
                        dao.updateStore(store)
                    else
                        dao.insertStore(store)
                    dealers?.add(store)
                }
                // Notifies the current adapter instead of building a new one, since the new stores
                // were appended to the list it already wraps.
                adapter?.notifyDataSetChanged()
            }catch (e:Exception){
                llDataContainer.hide()
                tvNoData.show()
            }
        }

        override fun onWarning(error: String) {
            rlLoadMore.hide()
            loadingMore = false
            // Undoes the +10 made in loadMoreData so the next scroll to the bottom asks for the
            // same page again.
            offset -= 10
        }
    }

    /**
     * Handles the first page of the unfiltered list started by loadData; the app bar is collapsed
     * while loading and expanded again when a reply arrives.
     */
    private val storeCallback = object : Listener{
        override fun onReset() {
            appbarlayout.setExpanded(false,true)
            pbLoading.show()
            tvNoData.hide()
            llDataContainer.hide()
            loadingMore = true
        }

        override fun onMessage(response: String) {
            loadingMore = false
            appbarlayout.setExpanded(true,true)
            pbLoading.hide()
            log("store response: $response")
            try {
                val rootJson = JSONObject(response)
                val data = rootJson.getJSONArray("data")
                // A fresh list replaces dealers, so the first page never repeats stores from an
                // earlier load; bindAdapter then wraps it in a new adapter.
                dealers = ArrayList()
                // parsing store data
                for (i in 0 until data.length()) {
                    val dataJson = data.getJSONObject(i)
                    val store = Store()
                    store.storeId = (dataJson.getInt("id"))
                    store.name = (dataJson.getString("name"))
                    store.contact = (dataJson.getString("contact_number"))
                    store.mobile = (dataJson.getString("mobile_number"))
                    store.zone = (dataJson.getString("zone"))
                    store.district = (dataJson.getString("district"))
                    store.municipality = (dataJson.getString("municipality"))
                    store.wardNo = (dataJson.getInt("ward_no"))
                    store.tole = (dataJson.getString("tole"))
                    store.contactPerson = (dataJson.getString("contact_person"))
                    store.email = (dataJson.getString("email"))
                    store.location = (dataJson.getString("location"))

                    if (StoreDao(this@LocateUsActivity).storeExists(store.storeId))
                        StoreDao(this@LocateUsActivity).updateStore(store)
                    else
                        StoreDao(this@LocateUsActivity).insertStore(store)
                    dealers!!.add(store)
                }
                tvNoData.hide()
                llDataContainer.show()
                // bindAdapter shows tvNoData instead of the list when the "data" array was empty.
                bindAdapter()
            }catch (e:Exception){
                llDataContainer.hide()
                tvNoData.show()
            }
        }

        override fun onWarning(error: String) {
            log("store error: " + error)
            loadingMore = false
            appbarlayout.setExpanded(false,true)
            pbLoading.hide()
            tvNoData.show()
            llDataContainer.hide()
            // The error string passed by GetResponseTask is shown as is in tvNoData.
            tvNoData.text = error
        }
    }

    private val searchWatcher = object:TextWatcher{
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // Empty text restores the first offline page of all stores. Non-empty text starts a fresh
        // search at searchOffset 0, online through searchCallback or offline through
        // StoreDao.searchStores. Example: typing "a" then "ab" runs two searches, each from offset
        // 0.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if(s==null){
                offset = 0
                dealers = StoreDao(this@LocateUsActivity).getStores(offset)
            } else if(s.isNotEmpty()){
                searchOffset = 0
                // Online search only starts the request here; the list is rebound later in
                // searchCallback.onMessage.
                if(isNetworkConnected(this@LocateUsActivity))
                    GetResponseTask(searchCallback).execute("http://paintapp.example/api/store/search?keyword=${URLEncoder.encode(s.toString(), "UTF-8")}&offset=$searchOffset")
                else {
                    dealers = StoreDao(this@LocateUsActivity).
                            searchStores(s.toString(), searchOffset)
                    if (dealers == null || dealers!!.isEmpty()) {
                        pbLoading.hide()
                        rvDealer.hide()
                        tvNoData.show()
                        tvNoData.text = "No store available with given details. Please go online and search again."
                    } else {
                        adapter = DealerAdapter(this@LocateUsActivity,
                                dealers!!)
                        adapter?.listener = dealerClickHandler
                        rvDealer.adapter = adapter
                        tvNoData.hide()
                        llDataContainer.show()
                        rvDealer.show()
                    }
                }
                // Returns before the shared bindAdapter call because each search branch either
                // binds later in a callback or has already set the adapter itself.
                return
            } else {
                // Clearing the search shows the cached unfiltered list from offset 0; offset is
                // reset so later paging restarts from the first page.
                offset = 0
                dealers=StoreDao(this@LocateUsActivity).getStores(offset)
                pbLoading.hide()
                tvNoData.hide()
                llDataContainer.show()
                rvDealer.show()
            }
            bindAdapter()
        }
    }

    /**
     * Handles the first page of an online keyword search.
     */
    private val searchCallback = object:Listener{
        override fun onReset() {
            pbLoading.show()
            tvNoData.hide()
            loadingMore = true
            // Empties the shown list at once so old results are not left visible while the search
            // runs.
            dealers?.clear()
            adapter?.notifyDataSetChanged()
        }

        override fun onMessage(response: String) {
            loadingMore = false
            appbarlayout.setExpanded(true,true)
            pbLoading.hide()
            log("store search response: $response")
            try{
                val rootJson = JSONObject(response)
                val data = rootJson.getJSONArray("data")
                // Search results replace dealers rather than filling the emptied list, and
                // bindAdapter builds a new adapter around them.
                dealers = ArrayList()
                // parsing store data
                for (i in 0 until data.length()) {
                    val dataJson = data.getJSONObject(i)
                    val store = Store()
                    store.storeId = (dataJson.getInt("id"))
                    store.name = (dataJson.getString("name"))
                    store.contact = (dataJson.getString("contact_number"))
                    store.mobile = (dataJson.getString("mobile_number"))
                    store.zone = (dataJson.getString("zone"))
                    store.district = (dataJson.getString("district"))
                    store.municipality = (dataJson.getString("municipality"))
                    store.wardNo = (dataJson.getInt("ward_no"))
                    store.tole = (dataJson.getString("tole"))
                    store.contactPerson = (dataJson.getString("contact_person"))
                    store.email = (dataJson.getString("email"))
                    store.location = (dataJson.getString("location"))

                    if (StoreDao(this@LocateUsActivity).storeExists(store.storeId))
                        StoreDao(this@LocateUsActivity).updateStore(store)
                    else
                        StoreDao(this@LocateUsActivity).insertStore(store)
                    dealers!!.add(store)
                }
                llDataContainer.show()
                rvDealer.show()
                tvNoData.hide()
                bindAdapter()
            }catch (e:Exception){
                llDataContainer.hide()
                tvNoData.show()
            }
        }

        override fun onWarning(error: String) {
            log("search error: $error")
            appbarlayout.setExpanded(false,true)
            loadingMore = false
            pbLoading.hide()
            // Errors that start with "Error: " add no message to the list emptied in onReset. Any
            // other warning is shown as an empty search result.
            if(!error.startsWith("Error: ")) {
                rvDealer.hide()
                tvNoData.show()
                tvNoData.text = "No store available with given details."
            }
        }
    }

    /**
     * Handles later pages of an online search, requested by loadMoreData while etSearch has text.
     */
    private val searchMoreCallback = object:Listener{
        override fun onReset() {
            log("Search url: http://paintapp.example/api/store/search?keyword=" + etSearch.text + "&offset=$searchOffset")
            rlLoadMore.show()
            loadingMore=true
        }

        override fun onMessage(response: String) {
            log("store search more response: $response")
            loadingMore = false
            rlLoadMore.hide()
            try {
                val rootJson = JSONObject(response)
                val data = rootJson.getJSONArray("data")

                // parsing store data
                for (i in 0 until data.length()) {
                    val dataJson = data.getJSONObject(i)
                    val store = Store()
                    store.storeId = (dataJson.getInt("id"))
                    store.name = (dataJson.getString("name"))
                    store.contact = (dataJson.getString("contact_number"))
                    store.mobile = (dataJson.getString("mobile_number"))
                    store.zone = (dataJson.getString("zone"))
                    store.district = (dataJson.getString("district"))
                    store.municipality = (dataJson.getString("municipality"))
                    store.wardNo = (dataJson.getInt("ward_no"))
                    store.tole = (dataJson.getString("tole"))
                    store.contactPerson = (dataJson.getString("contact_person"))
                    store.email = (dataJson.getString("email"))
                    store.location = (dataJson.getString("location"))

                    val dao = StoreDao(this@LocateUsActivity)
                    if (dao.storeExists(store.storeId))
                        dao.updateStore(store)
                    else
                        dao.insertStore(store)
                    // Appended to the current search results; the adapter is notified once, after
                    // the loop.
                    dealers?.add(store)
                    log("store list count: " + dealers?.size)
                }
                adapter?.notifyDataSetChanged()
            }catch (e:Exception){
                llDataContainer.hide()
                tvNoData.show()
            }
        }

        override fun onWarning(error: String) {
            loadingMore=false
            rlLoadMore.hide()
            // Undoes the +10 from loadMoreData so the same search page is requested on the next
            // scroll to the bottom.
            searchOffset -= 10
            log("Search more error: $error")
        }
    }

    /**
     * Opens DealerOptionDialog for the tapped row, reusing a dialog already registered under the
     * tag and creating one otherwise.
     */
    private val dealerClickHandler = object :OnItemClickListener{
        override fun onItemClick(position: Int) {
            val dialog = supportFragmentManager.findFragmentByTag("DEALER_OPTION_FRAGMENT") as DealerOptionDialog? ?:
                    DealerOptionDialog()
            val args = Bundle()
            // The adapter is read from rvDealer rather than from the adapter field, so the store
            // comes from the list the RecyclerView is showing.
            val adapter = rvDealer.adapter as DealerAdapter
            // The selected Store is passed as a Parcelable under "DEALER_DETAIL" in the dialog's
            // arguments.
            args.putParcelable("DEALER_DETAIL",adapter.getStore(position))
            dialog.arguments = args
            dialog.show(supportFragmentManager,"DEALER_OPTION_FRAGMENT")
        }
    }

    private fun log(message:String){
        LogHelper.log(LocateUsActivity::class.java.simpleName,message)
    }

    /**
     * Collapses the app bar when the search box gains focus or is clicked, and attaches
     * searchWatcher so each text change reruns the search.
     */
    private fun bindSearchListeners(){
        etSearch.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                appbarlayout.setExpanded(false,true)
            }
        }
        etSearch.setOnClickListener{
            appbarlayout.setExpanded(false,true)
        }
        etSearch.addTextChangedListener(searchWatcher)
    }

    /**
     * Loads the first page. Online it only starts the request, and storeCallback does the rest;
     * offline it reads the page at offset from StoreDao and binds it directly.
     */
    private fun loadData(){
        if(isNetworkConnected(this)){
            GetResponseTask(storeCallback).execute("http://paintapp.example/api/store?offset=$offset")
        }else{
            dealers = StoreDao(this).getStores(offset)
            // Offline with no cached stores, only tvNoData is shown and the app bar stays
            // collapsed.
            if (dealers == null || dealers!!.isEmpty()) {
                appbarlayout.setExpanded(false,true)
                pbLoading.hide()
                llDataContainer.hide()
                tvNoData.show()
                return
            }
            appbarlayout.setExpanded(true,true)
            pbLoading.hide()
            llDataContainer.show()
            tvNoData.hide()

            bindAdapter()
        }
    }

    /**
     * Wraps dealers in a new DealerAdapter with the click handler and sets it on rvDealer; an
     * empty list shows tvNoData instead.
     */
    private fun bindAdapter() {
        log("Load data: " + dealers!!.size)
        if (dealers == null || dealers!!.isEmpty()) {
            pbLoading.hide()
            llDataContainer.hide()
            tvNoData.show()
            appbarlayout.setExpanded(false,true)
            return
        }
        adapter = DealerAdapter(this, dealers!!)
        adapter!!.listener = dealerClickHandler
        rvDealer.adapter = adapter
    }

    private fun setupRecyclerView(){
        rvDealer.layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        // Requests the next page when the last item is visible, the item count is a whole number
        // of 10-item pages and nothing is loading. Example: 20 items with item 19 visible loads
        // more. With 25 items, 25 % 10 = 5 is read as a short last page, so nothing more is asked
        // for.
        rvDealer.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = rvDealer.layoutManager as LinearLayoutManager
                val totalItem = layoutManager.itemCount
                val lastvisible = layoutManager.findLastVisibleItemPosition()
                log("total items: " + totalItem)
                val lastPageSize = totalItem % 10
                log("total items % 10 = $lastPageSize")
                // a full page of 10 means more may be available on the next offset
                if(totalItem!=0 && lastPageSize==0){
                    if (lastvisible == totalItem - 1 && !loadingMore){
                        loadMoreData()
                    }
                }
            }
        })
    }

    /**
     * Chooses unfiltered or search paging by whether etSearch is empty and raises the matching
     * offset by 10. It then either starts a request through the load-more callbacks or reads the
     * page from StoreDao at once.
     */
    private fun loadMoreData(){
        if (etSearch.text.toString().isEmpty()){
            offset += 10
            if (isNetworkConnected(this)){
                GetResponseTask(loadMoreCallback).execute("http://paintapp.example/api/store?offset=$offset")
                // Returns so loadingMore and the footer stay set until the callback clears them.
                return
            }else{
                // Offline, the page is read within this call, so the flags set here are cleared
                // again at the end of the method.
                rlLoadMore.show()
                loadingMore = true
                val stores = StoreDao(this).getStores(offset)
                for (store in stores){
                    dealers?.add(store)
                }
                adapter?.notifyDataSetChanged()
            }
        }else {
            searchOffset += 10
            if (isNetworkConnected(this)) {
                GetResponseTask(searchMoreCallback).execute("http://paintapp.example/api/store/search?keyword=${URLEncoder.encode(etSearch.text.toString(), "UTF-8")}&offset=$searchOffset")
                return
            } else {

                rlLoadMore.show()
                loadingMore = true

                val moreStores = StoreDao(this)
                        .searchStores(etSearch.text.toString() , searchOffset)
                for (store in moreStores){
                    dealers?.add(store)
                }
                adapter?.notifyDataSetChanged()
            }
        }

        loadingMore = false
        rlLoadMore.hide()
    }

    private fun setupToolbar(){
        // Fades in the toolbar title, back button and logo as the app bar collapses, using alpha =
        // |verticalOffset| / totalScrollRange. Example: with a range of 200, an offset of -100
        // gives 0.5, and full collapse at -200 gives 1.
        appbarlayout.addOnOffsetChangedListener(object :AppBarLayout.OnOffsetChangedListener{
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                tvTitle.alpha=Math.abs(verticalOffset.toFloat().div(appBarLayout.totalScrollRange))
                ibToolbarBack.alpha=Math.abs(verticalOffset.toFloat().div(appBarLayout.totalScrollRange))
                ivToolbarLogo.alpha = Math.abs(verticalOffset.toFloat().div(appBarLayout.totalScrollRange))
            }
        })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        ibBack.setOnClickListener { finish() }
        ibToolbarBack.setOnClickListener{finish()}
    }

    /**
     * Views are set up before loadData, because its offline path binds the adapter and changes the
     * app bar within the call; searchWatcher is attached after the first load has started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locate_us)
        setupToolbar()
        setupRecyclerView()
        loadData()
        bindSearchListeners()
    }
}
