/*
 * Turns wall or room measurements and a chosen product's rate into a painting cost estimate, then
 * shows the result in a TotalCostDialog. Products are loaded from ProductDao with their costs from
 * ProductCostDao, filtered by the interior or exterior mode, and listed in a horizontal bottom
 * sheet. Picking a product, or receiving one through the PRODUCT_DETAIL extra, sets
 * selectedProduct and selectedCost and writes the labor or labor plus material rate into tvRate.
 * Text watchers keep tvArea current as the user types. On Calculate, the fields are checked in
 * order, the cost is worked out, and the area, cost, rate and selection are passed to the dialog.
 */
package com.priviren.bergerpaintsnepal.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.ProductQuotationAdapter
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.category.TotalCostDialog
import com.priviren.bergerpaintsnepal.data.loader.ProductCategoryDao
import com.priviren.bergerpaintsnepal.data.loader.ProductCostDao
import com.priviren.bergerpaintsnepal.data.loader.ProductDao
import com.priviren.bergerpaintsnepal.model.Product
import com.priviren.bergerpaintsnepal.model.ProductCost
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.show
import kotlinx.android.synthetic.main.activity_get_quotation.*
import java.util.Locale

/**
 * Acts as the click listener for every toggle, button and product field in the layout, so all
 * click handling goes through onClick and is chosen by view id.
 */
class PaintCalculatorActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set in populateProducts, which onResume calls, so it exists before any click can expand it
     * from onClick.
     */
    private lateinit var productBottomSheet: BottomSheetBehavior<View>
    /**
     * Comes either from the PRODUCT_DETAIL intent extra or from a tap in the product sheet.
     * Switching between interior and exterior rebuilds the product list but leaves this value
     * unchanged.
     */
    private var selectedProduct: Product? = null
    /**
     * Stays null until a cost is chosen. The labor toggles check for null before they rewrite
     * tvRate.
     */
    private var selectedCost: ProductCost? = null

    private val lengthBreadthPairs = ArrayList<Pair<EditText, EditText>>()
    private val sidePairs = ArrayList<Pair<EditText, EditText>>()
    private val roomPairs = ArrayList<Pair<EditText, EditText>>()

    /**
     * When true, tvRate shows laborCost; when false, it shows laborMaterialCost. It starts true,
     * so the labor rate is shown by default.
     */
    private var laborSelected: Boolean = true
    /**
     * Decides which category the product list keeps, which layout is visible, which fields
     * Calculate checks, and which formula it uses. It starts in interior mode.
     */
    private var interiorSelected: Boolean = true

    /**
     * Attached to the five house fields. Every keystroke in any of them recomputes the exterior
     * wall area into tvArea.
     */
    private val houseWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            calculateHouseArea()
        }
    }

    /**
     * Attached to the two room fields, and it writes into the same tvArea as houseWatcher.
     * Whichever watcher fired last decides what tvArea shows.
     */
    private val roomWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            calculateRoomArea()
        }
    }

    /**
     * Rebuilds the product sheet from the database on each call. It runs from onResume and from
     * each interior or exterior switch, and each time it creates a new adapter and new DAO
     * instances.
     */
    private fun populateProducts() {
        productBottomSheet = BottomSheetBehavior.from(clProducts) as BottomSheetBehavior<View>
        // A peek height of 0 hides the sheet completely while it is collapsed. Selecting a product
        // collapses it, so it disappears from view.
        productBottomSheet.setPeekHeight(0)

        val products = ProductDao(this).getAllProducts()
        for (product in products) {
            product.productCosts = ProductCostDao(this).getProductCosts(product)
            // Products without costs get a default "Advance" cost
            if (product.productCosts.isEmpty()) {
                val cost = ProductCost().apply {
                    type = "Advance"
                    productId = product.productId
                    laborMaterialCost = 13
                    laborCost = 9
                }

                product.productCosts = ArrayList<ProductCost>().apply { add(cost) }
            }
        }
        // Removes products in place through the iterator so the list can be changed while it is
        // walked. A product whose category is not found gets false from both comparisons and is
        // always removed.
        val iterator = products.iterator()
        while (iterator.hasNext()) {
            val product = iterator.next()
            val category = ProductCategoryDao(this).getByProductId(product.categoryId)
            // Interior mode keeps products whose category has productId or parentId equal to 1.
            // Exterior mode does the same test with 5.
            val isInterior = if (interiorSelected) category?.productId == 1 || category?.parentId == 1 else category?.productId == 5 || category?.parentId == 5
            if (!isInterior) {
                iterator.remove()
            }
        }
        // Writes each remaining product's category and parent category to the log. This costs one
        // extra database lookup per product.
        for (product in products) {
            LogHelper.log(this.javaClass.simpleName, "Category: ${product.categoryId}" +
                    ", Parent Category id: ${ProductCategoryDao(this).getByProductId(product.categoryId)?.parentId}")
        }
        val adapter = ProductQuotationAdapter(products)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Reads the product from the adapter that is currently set on rvProducts, which is
                // the one most recently built by populateProducts.
                selectedProduct = (rvProducts.adapter as ProductQuotationAdapter).getProduct(position)
                LogHelper.log(this@PaintCalculatorActivity.javaClass.simpleName, "selected product: $selectedProduct")
                productBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED)
                tvProduct.text = selectedProduct?.title
                // With more than one cost, the user must choose a type from a dialog before
                // selectedCost and tvRate change. With exactly one cost, it is taken straight
                // away.
                if (selectedProduct?.productCosts?.size!! > 1) {
                    val types = Array<CharSequence>(selectedProduct?.productCosts?.size!!) { it ->
                        selectedProduct?.productCosts!![it].type
                    }
                    AlertDialog.Builder(this@PaintCalculatorActivity).setTitle("Choose type").setItems(types,
                            { dialog, which ->
                                selectedCost = selectedProduct?.productCosts!![which]
                                // The rate shown depends on laborSelected at the moment of
                                // choosing. Changing the labor toggle later rewrites tvRate from
                                // the same selectedCost.
                                tvRate.text = if (laborSelected) selectedCost?.laborCost.toString() else selectedCost?.laborMaterialCost.toString()
                                dialog.dismiss()
                            }
                    ).create().show()
                } else {
                    selectedCost = selectedProduct?.productCosts!![0]
                    tvRate.text = if (laborSelected) selectedCost?.laborCost.toString() else selectedCost?.laborMaterialCost.toString()
                }
            }
        })
        rvProducts.setAdapter(adapter)
    }

    /**
     * Registers listeners once from onCreate. Calling it again would add a second spacing
     * decoration and a second watcher to each field.
     */
    private fun bindListeners() {
        rvProducts.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        rvProducts.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_8dp)))
        btnCalculate.setOnClickListener(this)
        ibBack.setOnClickListener(this)
        ibToolbarBack.setOnClickListener(this)
        tvInterior.setOnClickListener(this)
        tvExterior.setOnClickListener(this)
        tvLabor.setOnClickListener(this)
        tvLaborMaterial.setOnClickListener(this)
        tvSquareFeet.setOnClickListener(this)
        tvSquareMeter.setOnClickListener(this)
        tvProduct.setOnClickListener(this)
        etLength.addTextChangedListener(houseWatcher)
        etNoOfSidesLength.addTextChangedListener(houseWatcher)
        etBreadth.addTextChangedListener(houseWatcher)
        etNoOfSidesBreadth.addTextChangedListener(houseWatcher)
        etNoOfFloors.addTextChangedListener(houseWatcher)
        etLengthOfRoom.addTextChangedListener(roomWatcher)
        etBreadthOfRoom.addTextChangedListener(roomWatcher)
    }

    private fun setupToolbar() {
        appbarlayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
                // AppBarLayout reports an offset of 0 when fully expanded, growing more negative
                // up to minus totalScrollRange as it collapses. Title, back button and logo
                // therefore fade in as the bar collapses: an offset of -150 with a range of 300
                // gives alpha 0.5.
                tvTitle.alpha = Math.abs(offset.toFloat() / layout.totalScrollRange)
                ibToolbarBack.alpha = Math.abs(offset.toFloat() / layout.totalScrollRange)
                ivToolbarLogo.alpha = Math.abs(offset.toFloat() / layout.totalScrollRange)
            }
        })
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Any empty or non-numeric field is treated as 0, because each failed parse leaves the default
     * in place. The three counts are parsed as Int, so an entry such as 2.5 also counts as 0.
     */
    private fun calculateHouseArea() {
        var length = 0.0
        var breadth = 0.0
        var noOfSidesLength = 0
        var noOfSidesBreadth = 0
        var noOfFloors = 0
        try {
            length = etLength.text.toString().toDouble()
        } catch (e: Exception) {
        }
        try {
            breadth = etBreadth.text.toString().toDouble()
        } catch (e: Exception) {
        }
        try {
            noOfSidesLength = etNoOfSidesLength.text.toString().toInt()
        } catch (e: Exception) {
        }
        try {
            noOfSidesBreadth = etNoOfSidesBreadth.text.toString().toInt()
        } catch (e: Exception) {
        }
        try {
            noOfFloors = etNoOfFloors.text.toString().toInt()
        } catch (e: Exception) {
        }

        // The wall area the exterior cost is priced on. For example, length 30 with 2 sides,
        // breadth 20 with 2 sides and 2 floors give 30*10*2*2 + 20*10*2*2 = 2000.00. Locale.US
        // keeps the text readable by toDouble() on Calculate.
        tvArea.text = String.format(Locale.US, "%.02f", (length * 10 * noOfFloors * noOfSidesLength + breadth * 10 * noOfFloors * noOfSidesBreadth))
    }

    /**
     * Shows floor area as length times breadth through Double.toString, so 12 and 10 show as
     * 120.0. An empty or unparseable field counts as 0.
     */
    private fun calculateRoomArea() {
        var length = 0.0
        var breadth = 0.0
        try {
            length = etLengthOfRoom.text.toString().toDouble()
        } catch (e: Exception) {
        }
        try {
            breadth = etBreadthOfRoom.text.toString().toDouble()
        } catch (e: Exception) {
        }
        tvArea.text = (length * breadth).toString()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvProduct -> {
                LogHelper.log(this.javaClass.simpleName, "tv product clicked")
                // Loads its own copy of the products and drops those without costs. It uses that
                // list only to decide between opening the sheet and sending the user to
                // ProductFinderActivity. The sheet itself shows the list built by
                // populateProducts.
                val products = ProductDao(this).getAllProducts()
                for (product in products) {
                    product.productCosts = ProductCostDao(this).getProductCosts(product)
                }
                val iterator = products.iterator()
                while (iterator.hasNext()) {
                    val product = iterator.next()
                    if (product.productCosts.isEmpty()) {
                        iterator.remove()
                    }
                }
                if (products.isEmpty()) {
                    Toast.makeText(this@PaintCalculatorActivity, "No quotable product is downloaded. Please see all products", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@PaintCalculatorActivity, ProductFinderActivity::class.java))
                } else {
                    productBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }
            // Both back buttons, the one in the header and the one in the collapsed toolbar, close
            // the activity.
            R.id.ibBack, R.id.ibToolbarBack -> finish()
            R.id.tvInterior -> {
                // From Lollipop onward, getDrawable takes the theme. Older versions use the
                // theme-less overload and setBackgroundDrawable. The same split is repeated for
                // every toggle pair below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvInterior.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvExterior.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvInterior.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvExterior.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }
                tvInterior.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvExterior.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
                interiorSelected = true
                // Rebuilds the product list so the sheet offers only interior products, then swaps
                // in the room fields.
                populateProducts()
                llInterior.show()
                llExterior.hide()
            }
            R.id.tvExterior -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvExterior.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvInterior.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvExterior.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvInterior.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }
                tvExterior.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvInterior.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
                interiorSelected = false
                // Rebuilds the product list for exterior products, then swaps in the house fields.
                populateProducts()
                llInterior.hide()
                llExterior.show()
            }
            R.id.tvLabor -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvLabor.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvLaborMaterial.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvLabor.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvLaborMaterial.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }
                tvLabor.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvLaborMaterial.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
                laborSelected = true
                // With no cost chosen yet, only the toggle styling and laborSelected change, and
                // tvRate is left as it was.
                selectedCost ?: return
                tvRate.text = if (laborSelected) selectedCost?.laborCost.toString() else selectedCost?.laborMaterialCost.toString()
            }
            R.id.tvLaborMaterial -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvLaborMaterial.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvLabor.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvLaborMaterial.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvLabor.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }
                tvLaborMaterial.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvLabor.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
                laborSelected = false
                // Same early return as the labor toggle. After it, tvRate switches to
                // laborMaterialCost.
                selectedCost ?: return
                tvRate.text = if (laborSelected) selectedCost?.laborCost.toString() else selectedCost?.laborMaterialCost.toString()
            }
            // Only the backgrounds and text colors change. No field records the unit, so area and
            // cost are computed the same way in square feet and square meter mode.
            R.id.tvSquareFeet -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvSquareFeet.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvSquareMeter.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvSquareFeet.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvSquareMeter.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }
                tvSquareFeet.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvSquareMeter.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
            }
            R.id.tvSquareMeter -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvSquareMeter.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvSquareFeet.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvSquareMeter.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvSquareFeet.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }
                tvSquareMeter.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvSquareFeet.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
            }
            R.id.btnCalculate -> {
                // Validation runs in a fixed order and stops at the first failure with a toast:
                // rate first, then the fields of the current mode. A rate that is 0 or cannot be
                // parsed means no product cost has filled tvRate.
                var rate = 0.0
                var totalCost = 0.0
                var error: String? = null
                try {
                    rate = tvRate.text.toString().toDouble()
                } catch (e: Exception) {
                }
                if (rate == 0.0) {
                    Toast.makeText(this, "Please select product", Toast.LENGTH_SHORT).show()
                    return
                }
                // In exterior mode, all five house fields must be non-zero. They are parsed as
                // Double here only to check for zero.
                if (!interiorSelected) {
                    var length = 0.0
                    try {
                        length = etLength.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (length == 0.0) {
                        error = "Please enter length of house"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                    var breadth = 0.0
                    try {
                        breadth = etBreadth.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (breadth == 0.0) {
                        error = "Please enter breadth of house"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                    var lengthSides = 0.0
                    try {
                        lengthSides = etNoOfSidesLength.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (lengthSides == 0.0) {
                        error = "Please enter no of length of house"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                    var breadthSides = 0.0
                    try {
                        breadthSides = etNoOfSidesBreadth.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (breadthSides == 0.0) {
                        error = "Please enter no of breadth of house"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                    var floors = 0.0
                    try {
                        floors = etNoOfFloors.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (floors == 0.0) {
                        error = "Please enter no of floors of house"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                } else {
                    // In interior mode, only room length and breadth are checked. The house fields
                    // are ignored.
                    var length = 0.0
                    try {
                        length = etLengthOfRoom.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (length == 0.0) {
                        error = "Please enter length of room"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                    var breadth = 0.0
                    try {
                        breadth = etBreadthOfRoom.text.toString().toDouble()
                    } catch (e: Exception) {
                    }
                    if (breadth == 0.0) {
                        error = "Please enter breadth of room"
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (interiorSelected) {
                    totalCost = etLengthOfRoom.text.toString().toDouble() * etBreadthOfRoom.text.toString().toDouble() * 3.5 * rate
                } else {
                    var noOfFloors = 0
                    try {
                        noOfFloors = etNoOfFloors.text.toString().toInt()
                    } catch (e: Exception) {
                    }
                    var lengthSides = 0
                    try {
                        lengthSides = etNoOfSidesLength.text.toString().toInt()
                    } catch (e: Exception) {
                    }
                    var breadthSides = 0
                    try {
                        breadthSides = etNoOfSidesBreadth.text.toString().toInt()
                    } catch (e: Exception) {
                    }

                    // Uses the same wall-area formula as calculateHouseArea, multiplied by the
                    // rate. For example, 2000 square units at rate 13 gives 26000.0.
                    totalCost = (etLength.text.toString().toDouble() * 10 * noOfFloors * lengthSides + etBreadth.text.toString().toDouble() * 10 * noOfFloors * breadthSides)

                    totalCost *= rate
                }
                // Reuses a dialog already registered under the tag if there is one. Otherwise it
                // creates a new TotalCostDialog, so the tag is the only link between successive
                // calculations.
                val dialogFragment = supportFragmentManager.findFragmentByTag("TOTAL_COST_FRAGMENT") as TotalCostDialog? ?: TotalCostDialog()
                val args = Bundle()
                // TOTAL_AREA comes from the text in tvArea, not from the values used for
                // totalCost. In interior mode, that text is length times breadth without the 3.5
                // factor.
                args.putDouble("TOTAL_AREA", tvArea.text.toString().toDouble())
                args.putDouble("TOTAL_COST", totalCost)
                args.putDouble("RATE", rate)
                args.putParcelable("PRODUCT", selectedProduct!!)
                args.putParcelable("PRODUCT_COST", selectedCost)
                // Passes the labor toggle state as a readable label, alongside the raw rate and
                // the selected cost.
                args.putString("COST_TYPE", if (laborSelected) "Labor" else "Labor + Material")
                dialogFragment.setArguments(args)
                dialogFragment.show(supportFragmentManager, "TOTAL_COST_FRAGMENT")
            }
        }
    }

    /**
     * The toolbar is set up before the extra is read, and listeners are bound last. The product
     * sheet is built later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_quotation)
        setupToolbar()
        // A product handed in through PRODUCT_DETAIL is preselected, and its cost is chosen the
        // same way as for a tap in the sheet. Its costs come from the parcel, not from
        // ProductCostDao.
        if (intent != null && intent.hasExtra("PRODUCT_DETAIL")) {
            selectedProduct = intent?.getParcelableExtra("PRODUCT_DETAIL")
            tvProduct.text = selectedProduct?.title
            if (selectedProduct?.productCosts?.size!! > 1) {
                val types = Array<CharSequence>(selectedProduct?.productCosts?.size!!) { it ->
                    selectedProduct?.productCosts!![it].type
                }
                AlertDialog.Builder(this).setTitle("Choose type").setItems(types,
                        { dialog, which ->
                            selectedCost = selectedProduct?.productCosts!![which]
                            tvRate.text = if (laborSelected) selectedCost?.laborCost.toString() else selectedCost?.laborMaterialCost.toString()
                            dialog.dismiss()
                        }
                ).create().show()
            } else {
                selectedCost = selectedProduct?.productCosts!![0]
                tvRate.text = if (laborSelected) selectedCost?.laborCost.toString() else selectedCost?.laborMaterialCost.toString()
            }
        }
        bindListeners()
    }

    /**
     * Refreshes the product list every time the activity returns to the foreground, so products
     * added elsewhere, for example through ProductFinderActivity, appear in the sheet.
     */
    override fun onResume() {
        super.onResume()
        populateProducts()
    }
}
