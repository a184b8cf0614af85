/*
 * Searches paint products as the user types, first in the local database and then, on request,
 * online. Each keystroke runs a lookup through ProductDao and adds cost rows from ProductCostDao,
 * then edits the shared products list in place and notifies ProductAdapter. When nothing local
 * matches, the info text becomes a tappable prompt and onlineSearch is set. A tap then runs
 * GetResponseTask, whose Listener callbacks update the views, parse the JSON reply, upsert each
 * product and its costs into local storage, and replace the list. setupProductList must run in
 * onCreate before any text change, because the watcher uses productAdapter.
 */
package com.priviren.bergerpaintsnepal.ui

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.MenuItem
import android.view.View
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.ProductAdapter
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.data.loader.ProductCostDao
import com.priviren.bergerpaintsnepal.data.loader.ProductDao
import com.priviren.bergerpaintsnepal.model.Product
import com.priviren.bergerpaintsnepal.model.ProductCost
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.show
import kotlinx.android.synthetic.main.activity_product_search.*
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class ProductSearchActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var productAdapter: ProductAdapter
    /**
     * Backing list passed to ProductAdapter and only ever mutated in place, so every change must
     * be followed by a notify call for the RecyclerView to show it.
     */
    private val products = ArrayList<Product>()
    /**
     * True only after a local search found nothing; startOnlineSearch does nothing while it is
     * false, and empty input resets it.
     */
    private var onlineSearch: Boolean = false
    /**
     * Sent as the offset query parameter; nothing in this class changes it from 0.
     */
    private var offset: Int = 0
    /**
     * Kept so onPause can cancel a request still in flight.
     */
    private var searchTask: GetResponseTask? = null

    private fun setupProductList() {
        pbLoading.hide()
        rvProducts.hide()
        tvInfo.text = String.format("Please enter name of product you want to search")
        onlineSearch = false
        etSearch.addTextChangedListener(searchWatcher)
        rvProducts.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvProducts.itemAnimator = DefaultItemAnimator()
        productAdapter = ProductAdapter(this, products)
        productAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                startActivity(Intent(this@ProductSearchActivity, ProductDetailActivity::class.java).apply {
                    // The clicked Product is passed whole as the PRODUCT_DETAIL extra, which
                    // putExtra accepts only for Parcelable or Serializable values.
                    this.putExtra("PRODUCT_DETAIL", (rvProducts.adapter as ProductAdapter).getProduct(position))
                })
            }
        })
        rvProducts.adapter = productAdapter
        // Every tap on tvInfo reaches onClick, but only a tap after a failed local search starts a
        // request.
        tvInfo.setOnClickListener(this)

    }

    private val searchWatcher = object : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

        // Fires on every edit and queries the database synchronously on the UI thread.
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            if (charSequence != null && charSequence.isNotEmpty()) {
                val filteredProducts = ProductDao(this@ProductSearchActivity).searchProducts(charSequence.toString())
                if (filteredProducts.isNotEmpty()) {
                    // For each listed product, the inner loop stops at the first filtered product
                    // with a different id, removes the listed product and notifies the adapter of
                    // the removal and of the shifted rows after it.
                    val iterator = products.iterator()
                    while (iterator.hasNext()) {
                        val product = iterator.next()
                        val filteredIterator = filteredProducts.iterator()
                        while (filteredIterator.hasNext()) {
                            val filteredProduct = filteredIterator.next()
                            if (filteredProduct.productId != product.productId) {
                                // The index is taken before iterator.remove, because afterwards
                                // indexOf would return -1 and the adapter would get a wrong
                                // position.
                                val productIndex = products.indexOf(product)
                                iterator.remove()
                                productAdapter.notifyItemRemoved(productIndex)
                                productAdapter.notifyItemRangeChanged(productIndex, products.size)
                                break
                            }
                        }
                    }
                    val filteredProductsSize = filteredProducts.size

                    for (i in 0 until filteredProductsSize) {
                        val filteredProduct = filteredProducts[i]
                        // Costs are loaded before the product is listed, so the adapter and the
                        // detail screen receive them together.
                        filteredProduct.productCosts = ProductCostDao(this@ProductSearchActivity).getProductCosts(filteredProduct)
                        if (!products.contains(filteredProduct)) {
                            // add(i, x) needs i ≤ size. With i = 3 and size 2 the item is appended
                            // at index 2. With i = 2 and size 2 it takes the else branch, where
                            // add(2, x) also appends.
                            if (i > products.size) {
                                products.add(filteredProduct)
                                productAdapter.notifyItemInserted(products.size - 1)
                            } else {
                                products.add(i, filteredProduct)
                                productAdapter.notifyItemInserted(i)
                                // Rebinds the rows pushed down by the insertion so their positions
                                // stay current.
                                productAdapter.notifyItemRangeChanged(i, products.size)
                            }
                        }
                    }
                    pbLoading.hide()
                    rvProducts.show()
                    tvInfo.hide()
                } else {
                    pbLoading.hide()
                    rvProducts.hide()
                    tvInfo.show()
                    // The span runs from the end of the first sentence to the end of "Click here",
                    // underlining and colouring only those words, although the whole TextView is
                    // clickable.
                    val spannableString = SpannableString("No product found in local storage. Click here to search online")
                    spannableString.setSpan(UnderlineSpan(), "No product found in local storage. ".length, "No product found in local storage. Click here".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@ProductSearchActivity, R.color.colorPrimary)), "No product found in local storage. ".length, "No product found in local storage. Click here".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tvInfo.text = spannableString
                    // Arms startOnlineSearch for the next tap on tvInfo.
                    onlineSearch = true
                }
            } else {
                // Cleared input returns to the initial prompt and disarms online search.
                rvProducts.hide()
                pbLoading.hide()
                tvInfo.show()
                tvInfo.text = String.format("Please enter name of product you want to search")
                onlineSearch = false
            }
        }

        override fun afterTextChanged(editable: Editable?) {}
    }

    /**
     * The text is URL-encoded as UTF-8 so that spaces and symbols survive in the query string. A
     * new task is built each time because an AsyncTask instance can execute only once.
     */
    private fun startOnlineSearch() {
        if (onlineSearch) {
            searchTask = GetResponseTask(searchCallback)
            searchTask?.execute(String.format("https://catalog.example/api/product/search?keyword=%s&offset=%d", URLEncoder.encode(etSearch.text.toString(), "UTF-8"), offset))
        }
    }

    private val searchCallback = object : Listener {
        // Shows only the spinner while a request is pending.
        override fun onReset() {
            pbLoading.show()
            tvInfo.hide()
            rvProducts.hide()
        }


        // Expects an object whose "data" array holds products with nested "costs_per_type" arrays.
        // A missing key or bad JSON throws and lands in the catch. Products stored or listed
        // before that point stay, and the spinner is not hidden.
        override fun onMessage(response: String) {
            LogHelper.log(this@ProductSearchActivity.javaClass.simpleName, "product search response: $response")
            try {
                val jsonArray = JSONObject(response).getJSONArray("data")
                if (jsonArray.length() > 0) {
                    rvProducts.show()
                    tvInfo.hide()
                    pbLoading.hide()
                    // Online results replace the local ones entirely. notifyDataSetChanged is used
                    // because the whole list was dropped at once.
                    products.clear()
                    productAdapter.notifyDataSetChanged()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val product = Product()
                        product.productId = jsonObject.getInt("id")
                        product.title = jsonObject.getString("title")
                        product.slug = jsonObject.getString("slug")
                        product.description = jsonObject.getString("description")
                        product.categoryId = jsonObject.getInt("category_id")
                        product.image = jsonObject.getString("image")
                        product.benefit = jsonObject.getString("benefit")
                        val costArray: JSONArray = jsonObject.getJSONArray("costs_per_type")
                        for (j in 0 until costArray.length()) {
                            val costObject: JSONObject = costArray.getJSONObject(j)
                            val productCost = ProductCost()
                            productCost.productId = product.productId
                            productCost.type = costObject.getString("type")
                            productCost.laborCost = costObject.getInt("labor_cost")
                            productCost.laborMaterialCost = costObject.getInt("labor_material_cost")
                            // Each cost is updated or inserted according to productCostExists,
                            // then attached to the in-memory product as well.
                            val productCostDao = ProductCostDao(this@ProductSearchActivity)
                            if (productCostDao.productCostExists(productCost)) {
                                productCostDao.updateProductCost(productCost)
                            } else {
                                productCostDao.insertProductCost(productCost)
                            }
                            product.productCosts.add(productCost)
                        }
                        // The product itself is stored the same way, so a later local search can
                        // find it without going online.
                        val productDao = ProductDao(this@ProductSearchActivity)
                        if (productDao.productExists(product)) {
                            productDao.updateProduct(product)
                        } else {
                            productDao.insertProduct(product)
                        }
                        // After the clear, i always equals the current size, so this appends in
                        // server order.
                        products.add(i, product)
                        productAdapter.notifyItemInserted(i)
                    }
                } else {
                    rvProducts.hide()
                    tvInfo.show()
                    pbLoading.hide()
                    tvInfo.text = "No product found"
                }
            } catch (e: Exception) {
                // malformed responses are ignored
            }
        }

        // An error message takes the place of the list and spinner.
        override fun onWarning(error: String) {
            tvInfo.show()
            rvProducts.hide()
            pbLoading.hide()
            tvInfo.text = error
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_search)
        setupToolbar()
        setupProductList()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The toolbar home arrow closes the screen; the superclass result is still returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvInfo -> {
                startOnlineSearch()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only a RUNNING task is cancelled, with interruption allowed; a pending or finished task
        // is left as is, and no new search starts on resume.
        if (searchTask?.status == AsyncTask.Status.RUNNING) {
            searchTask?.cancel(true)
        }
    }
}
