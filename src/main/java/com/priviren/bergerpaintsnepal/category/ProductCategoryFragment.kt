/*
 * Shows a list of product categories, either the top-level ones (parent id 0) or the children of
 * one stored category, in a RecyclerView. When online it fetches a page from the web API, upserts
 * each returned entry into the local store, then renders the list from that store. When offline it
 * renders straight from the store. The response callback switches between the loading bar, the
 * no-data text and the data container. onPause cancels a running fetch and onResume restarts a
 * cancelled one, while item clicks are forwarded to the host if it implements the selection
 * interface.
 */
package com.priviren.bergerpaintsnepal.category

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.ProductCategoryAdapter
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.data.loader.ProductCategoryDao
import com.priviren.bergerpaintsnepal.model.Category
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isNetworkConnected
import com.priviren.bergerpaintsnepal.util.show

import org.json.JSONObject

class ProductCategoryFragment : Fragment() {

    /**
     * Sent as the offset query parameter and also passed to getChildren, so the request and the
     * local query use the same page.
     */
    private var pageOffset: Int = 0
    /**
     * Zero selects the top-level category endpoint; any other value is treated as the id of a
     * stored category whose children are shown.
     */
    private var parentId: Int = 0

    /**
     * Kept as a field so onPause can cancel it and onResume can tell whether it was cancelled.
     */
    private var fetchTask: GetResponseTask? = null

    /**
     * Stays null when the host does not implement the interface, and clicks are then dropped.
     */
    private var categoryListener: CategorySelectionListener? = null

    private var adapter: ProductCategoryAdapter? = null

    private lateinit var productRecyclerView: RecyclerView

    private lateinit var dataContainer: LinearLayout

    private lateinit var loadingBar: ProgressBar

    private lateinit var noDataView: TextView

    interface CategorySelectionListener {
        fun onCategorySelected(category: Category)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CategorySelectionListener) {
            categoryListener = context
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_product_category, container, false)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key both fall back to 0, giving the top-level list.
        parentId = arguments?.getInt("PARENT_ID") ?: 0
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        productRecyclerView = view.findViewById<RecyclerView>(R.id.rvProducts);
        productRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        dataContainer = view.findViewById<LinearLayout>(R.id.llDataContainer)
        loadingBar = view.findViewById<ProgressBar>(R.id.pbLoading)
        noDataView = view.findViewById<TextView>(R.id.tvNoData)

        // Runs every time the view is created, so a fragment whose view is recreated reloads its
        // data.
        loadCategories()
    }

    private fun loadCategories() {

        // Throws if the fragment is no longer attached to a context.
        if (isNetworkConnected(context!!)) {
            if (parentId == 0) {
                fetchTask = GetResponseTask(responseCallback)
                fetchTask?.execute("http://api.example/api/product-category?offset=$pageOffset")
            } else {
                // The stored category's productId becomes the parentCategory parameter; if no
                // stored category matches, neither a request nor populateList runs, so the views
                // keep their state.
                val category = ProductCategoryDao(context!!).getByProductId(parentId)
                if (category != null) {
                    fetchTask = GetResponseTask(responseCallback)
                    fetchTask?.execute("http://api.example/api/product-sub-category?parentCategory=${category.productId}&offset=$pageOffset")
                }
            }
        } else {
            // Offline: show whatever is stored locally
            populateList()
        }
    }

    private val responseCallback = object : Listener {
        override fun onReset() {
            dataContainer.hide()
            loadingBar.show()
            noDataView.hide()
        }

        override fun onMessage(response: String) {

            loadingBar.hide()

            this@ProductCategoryFragment.logToAppLogger("product category response: $response")

            // Expects an object with a "data" array whose items carry id, title, parent_id, slug
            // and order. parent_id arrives as a string and is parsed, so "12" becomes 12, and
            // children_count defaults to 0 when absent.
            val jsonObjectData = JSONObject(response)

            val jsonArray = jsonObjectData.getJSONArray("data")

            for (i in 0 until jsonArray.length()) {
                val data = jsonArray.getJSONObject(i)

                val category = Category()
                category.productId = data.getInt("id")
                category.title = data.getString("title")
                category.parentId = Integer.parseInt(data.getString("parent_id"))
                category.slug = data.getString("slug")
                category.order = data.getInt("order")
                category.childrenCount = if (data.has("children_count")) data.getInt("children_count") else 0

                val productCategoryDao = ProductCategoryDao(context!!)

                // Upserting by existence check means repeated loads overwrite rows instead of
                // adding duplicates.
                if (productCategoryDao.exists(category)) {
                    productCategoryDao.updateProductCategory(category)
                } else {
                    productCategoryDao.insertProductCategory(category)
                }
            }

            // The list is read back from the store rather than from the response, so it shows
            // every stored child of parentId, not just this page.
            populateList()
        }

        override fun onWarning(error: String) {
            loadingBar.hide()
            this@ProductCategoryFragment.logToAppLogger("product category error: $error")
            noDataView.show()
            noDataView.text = error
            dataContainer.hide()
        }
    }

    private fun populateList() {
        // Both the online and offline paths end here, so the store is the only source the list is
        // built from.
        val categories = ProductCategoryDao(context!!).getChildren(pageOffset, parentId)
        if (categories.isEmpty()) {
            loadingBar.hide()
            noDataView.show()
            productRecyclerView.hide()
        } else {
            loadingBar.hide()
            dataContainer.show()
            productRecyclerView.show()
            noDataView.hide()

            // A fresh adapter is built on each call and replaces the previous one, along with its
            // click listener.
            adapter = ProductCategoryAdapter(context!!, categories)
            adapter?.setOnItemClickListener(itemClickListener)
            productRecyclerView.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()

        // Restart a load that was cancelled in onPause
        if (fetchTask != null && fetchTask?.isCancelled!! && fetchTask?.status != AsyncTask.Status.RUNNING) {
            // Reruns the whole load, including the network check, so a resumed fragment can fall
            // back to local data.
            loadCategories()
        }
    }

    override fun onPause() {
        if (fetchTask != null && fetchTask?.status == AsyncTask.Status.RUNNING) {
            // Passing true lets the running task be interrupted as well as flagged as cancelled.
            fetchTask?.cancel(true)
        }

        super.onPause()
    }

    private val itemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // The double-bang throws if no adapter is set or the position yields no category.
            val category = adapter?.getCategory(position)!!
            categoryListener?.onCategorySelected(category)
        }
    }

    private fun logToAppLogger(message: String) {
        // Tags every entry with this class's simple name.
        LogHelper.log(ProductCategoryFragment::class.java.simpleName, message)
    }
}
