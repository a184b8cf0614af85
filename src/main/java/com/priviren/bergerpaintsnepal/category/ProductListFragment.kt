/*
 * Shows the products of one category, taking its id from the fragment arguments. Once the views
 * are bound, loadProducts either starts a GetResponseTask for the server list when a network is
 * present, or goes straight to the local database. The task reports back through loadListener. Its
 * response is parsed and each product and cost row is inserted or updated through the DAOs, and
 * then showLocalProducts reads the stored rows back and fills the list. onPause cancels a running
 * request and onResume starts a new one, and a tapped row opens the detail screen with that
 * product.
 */
package com.priviren.bergerpaintsnepal.category

import android.content.Intent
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
import com.priviren.bergerpaintsnepal.adapter.ProductAdapter
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.data.loader.ProductCategoryDao
import com.priviren.bergerpaintsnepal.data.loader.ProductCostDao
import com.priviren.bergerpaintsnepal.data.loader.ProductDao
import com.priviren.bergerpaintsnepal.model.Product
import com.priviren.bergerpaintsnepal.model.ProductCost
import com.priviren.bergerpaintsnepal.ui.ProductDetailActivity
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isNetworkConnected
import com.priviren.bergerpaintsnepal.util.show
import org.json.JSONException
import org.json.JSONObject

class ProductListFragment : Fragment() {

    /**
     * Read once in onCreate, it selects both the server category and the local rows; it stays 0
     * when no argument is given.
     */
    private var categoryId = 0
    /**
     * The same offset goes into the request and the local query, so the stored page and the shown
     * page use the same value.
     */
    private var offset = 0
    private lateinit var productAdapter: ProductAdapter

    private var viewCache: HashMap<Any?, Any?>? = null

    private lateinit var rvProducts: RecyclerView
    private lateinit var llDataContainer: LinearLayout

    private lateinit var pbLoading: ProgressBar
    private lateinit var tvNoData: TextView

    /**
     * Holds the latest request so the lifecycle callbacks can cancel it and later test whether it
     * was cancelled.
     */
    private var loadTask: GetResponseTask? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.fragment_product_category, container, false)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val extras = arguments
        // Both missing arguments and a missing key leave the id at 0.
        categoryId = extras?.getInt("CATEGORY_ID") ?: 0
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        rvProducts = view.findViewById(R.id.rvProducts)
        rvProducts.layoutManager = LinearLayoutManager(activity, android.support.v7.widget.LinearLayoutManager.VERTICAL, false)

        llDataContainer = view.findViewById(R.id.llDataContainer)
        pbLoading = view.findViewById(R.id.pbLoading)
        tvNoData = view.findViewById(R.id.tvNoData)

        // Loading starts only after the lateinit views are assigned, because every listener
        // callback and showLocalProducts touches them.
        loadProducts()
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache?.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        // Reload when the previous request was cancelled while paused
        if (loadTask != null && loadTask!!.isCancelled && loadTask!!.getStatus() != AsyncTask.Status.RUNNING) {
            loadProducts()
        }
    }

    override fun onPause() {
        if (loadTask != null) {
            // Only a running task is cancelled, so a finished one is left alone and does not
            // trigger the reload in onResume.
            if (loadTask!!.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask!!.cancel(true)
            }
        }
        super.onPause()
    }

    private fun loadProducts() {
        if (isNetworkConnected(context!!)) {
            // The category row supplies the slug for the query, and without it no request is made.
            val category = ProductCategoryDao(context!!).getByProductId(categoryId)
            if (category != null) {
                LogHelper.log(ProductListFragment::class.java.simpleName,
                        "http://api.shop.example/api/product?category=${category.slug}&offset=$offset")
                // A fresh task is built on each load because an AsyncTask instance can be executed
                // only once.
                loadTask = GetResponseTask(loadListener)
                loadTask?.execute("http://api.shop.example/api/product?category=${category.slug}&offset=$offset")
            } else {
                // With no matching category, the no-data view is shown and only the RecyclerView
                // is hidden, not its container.
                pbLoading.hide()
                tvNoData.show()
                rvProducts.hide()
            }
        } else {
            showLocalProducts()
        }
    }

    /**
     * onReset shows the spinner before the response arrives, onMessage stores the data and then
     * shows it, and onWarning puts the error text in place of the list.
     */
    private val loadListener = object: Listener {

        override fun onReset() {
            pbLoading.show()
            llDataContainer.hide()
            tvNoData.hide()
        }

        override fun onMessage(response: String) {
            LogHelper.log(ProductListFragment::class.java.simpleName, response)

            try {
                // The response must be an object whose "data" array holds products, each with a
                // "costs_per_type" array, and any missing field throws JSONException.
                val jObject = JSONObject(response)
                val jArray = jObject.getJSONArray("data")
                for (i in 0 until jArray.length()) {
                    val productJson = jArray.getJSONObject(i)

                    val product = Product()
                    product.productId = productJson.getInt("id")
                    product.title = productJson.getString("title")
                    product.slug = productJson.getString("slug")
                    product.description = productJson.getString("description")
                    product.categoryId = productJson.getInt("category_id")
                    product.image = productJson.getString("image")
                    product.benefit = productJson.getString("benefit")

                    // Every cost row is stored before its product and carries that product's id,
                    // and each one is updated if productCostExists finds it or inserted if not.
                    val jCosts = productJson.getJSONArray("costs_per_type")
                    for (j in 0 until jCosts.length()) {
                        val costPerType = jCosts.getJSONObject(j)
                        val productCost = ProductCost()
                        productCost.productId = product.productId
                        productCost.type = costPerType.getString("type")
                        productCost.laborCost = costPerType.getInt("labor_cost")
                        productCost.laborMaterialCost = costPerType.getInt("labor_material_cost")

                        val productCostDao = ProductCostDao(context!!)
                        LogHelper.log(ProductListFragment::class.java.simpleName, "does exist? ${productCostDao.productCostExists(productCost)}")

                        if (productCostDao.productCostExists(productCost)) {
                            productCostDao.updateProductCost(productCost)
                        } else {
                            productCostDao.insertProductCost(productCost)
                        }
                    }

                    // Because of this existence check, a product that is already stored or
                    // repeated in the response updates the same record instead of adding a copy.
                    val productDao = ProductDao(context!!)
                    if (productDao.productExists(product)) {
                        productDao.updateProduct(product)
                    } else {
                        productDao.insertProduct(product)
                    }
                }
            } catch (e: JSONException) {
                // The products stored before the malformed one, and any cached, are still shown below.
            }

            // The list is always rebuilt from the database rather than from the response, so the
            // shown rows are whatever is stored for this category and offset.
            showLocalProducts()
        }

        override fun onWarning(error: String) {
            pbLoading.hide()
            tvNoData.show()
            llDataContainer.hide()
            // The error string from the task replaces the no-data text.
            tvNoData.text = error
        }
    }

    private fun showLocalProducts() {
        // Each product's costs are loaded in a separate query per product, so they are attached
        // before the adapter sees the list.
        val products = ProductDao(context!!).getProductsByCategory(categoryId, offset)
        for (product in products) {
            val productCostDao = ProductCostDao(context!!)
            product.productCosts = productCostDao.getProductCosts(product)
        }

        for (product in products) {
            LogHelper.log(javaClass.simpleName, "product: $product")
        }

        if (products.isEmpty()) {
            pbLoading.hide()
            tvNoData.show()
            llDataContainer.hide()
            // When the list is empty, the container is hidden and a fixed string resource explains
            // that there are no products.
            tvNoData.text = context!!.resources.getString(R.string.text_no_product)
        } else {
            pbLoading.hide()
            tvNoData.hide()
            llDataContainer.show()
            // A new adapter replaces any earlier one, so a reload after onResume does not add
            // duplicate rows.
            productAdapter = ProductAdapter(context!!, products)
            productAdapter.setOnItemClickListener(clickListener)
            rvProducts.setAdapter(productAdapter)
        }
    }

    private val clickListener = object : OnItemClickListener {

        override fun onItemClick(position: Int) {
            val intent = Intent(context!!, ProductDetailActivity::class.java)
            // The position is looked up in the adapter that is current at tap time, and the
            // product is passed under the "PRODUCT_DETAIL" key.
            intent.putExtra("PRODUCT_DETAIL", (rvProducts.getAdapter() as ProductAdapter).getProduct(position))
            startActivity(intent)
        }
    }
}
