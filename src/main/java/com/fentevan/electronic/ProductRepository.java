/*
 * Reads and writes one shop's inventory in Firebase Realtime Database, under shops/<shop id> with
 * products, categories and stockMovements children fixed once in the constructor. Results come
 * back through small callback interfaces with onSuccess and onError, and input checks report
 * through onError straight away, before any database call. Reads either stay attached
 * (observeProducts, paired with removeProductsListener) or fire once. Stock-changing writes also
 * record a StockMovement: createProduct saves the product and its opening movement in one
 * multi-path update on the shop node, while adjustStock changes quantity in a transaction and
 * writes the movement only after it commits. getCategories seeds a fixed default list when the
 * shop has none.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductRepository {

    private static final String TAG = "ProductRepository";

    /**
     * Root of this shop's data; the three references below are its children, and createProduct
     * writes through this one so that a product path and a movement path can go in a single
     * update.
     */
    private final DatabaseReference shopRef;
    private final DatabaseReference productsRef;
    private final DatabaseReference categoriesRef;
    private final DatabaseReference movementsRef;

    public ProductRepository(Context context) {
        // Every path this class touches hangs off this id, so it decides which shop's products,
        // categories and movements are read and written.
        String uid = AppLockSecurityUtils.getShopId(context);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        this.shopRef = db.getReference("shops").child(uid);
        this.productsRef = shopRef.child("products");
        this.categoriesRef = shopRef.child("categories");
        this.movementsRef = shopRef.child("stockMovements");
    }

    // --- Realtime Listeners ---

    public interface ProductsCallback {
        void onSuccess(List<Product> products);
        void onError(String error);
    }

    /**
     * Keeps the listener attached, so onDataChange delivers the full product list now and again
     * after every change under products; the caller must pass the returned listener to
     * removeProductsListener to stop updates. Children whose value is null are skipped, and
     * archived products are included.
     */
    public ValueEventListener observeProducts(ProductsCallback callback) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Product> products = new ArrayList<>();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Product p = ds.getValue(Product.class);
                    if (p != null) {
                        products.add(p);
                    }
                }
                callback.onSuccess(products);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        };
        productsRef.addValueEventListener(valueEventListener);
        return valueEventListener;
    }

    /**
     * A null listener is ignored, so a field that observeProducts never filled can be passed as it
     * is.
     */
    public void removeProductsListener(ValueEventListener listener) {
        if (listener != null) {
            productsRef.removeEventListener(listener);
        }
    }

    // --- Product Fetch & Search ---

    public void getProducts(ProductsCallback callback) {
        // One-shot read that builds the same list as observeProducts, archived products included;
        // the listener detaches after the first result.
        productsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Product> products = new ArrayList<>();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Product p = ds.getValue(Product.class);
                    if (p != null) {
                        products.add(p);
                    }
                }
                callback.onSuccess(products);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    public interface CountsCallback {
        void onSuccess(int total, int inStock, int lowStock, int outOfStock);
        void onError(String error);
    }

    /**
     * Reads all products once and puts each non-archived one into exactly one bucket, testing
     * out-of-stock before low-stock, so a product that reports both counts only as outOfStock. As
     * a result, total always equals inStock + lowStock + outOfStock.
     */
    public void getProductCounts(CountsCallback callback) {
        productsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                int total = 0;
                int inStock = 0;
                int lowStock = 0;
                int outOfStock = 0;
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Product p = ds.getValue(Product.class);
                    if (p != null && !p.isArchived()) {
                        total++;
                        if (p.isOutOfStock()) {
                            outOfStock++;
                        } else if (p.isLowStock()) {
                            lowStock++;
                        } else {
                            inStock++;
                        }
                    }
                }
                callback.onSuccess(total, inStock, lowStock, outOfStock);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    public interface ProductCallback {
        void onSuccess(Product product);
        void onError(String error);
    }

    /**
     * Blank ids are rejected before any read. A missing node yields a null value, which is
     * reported as "Product not found" instead of passing null to onSuccess.
     */
    public void getProductById(String productId, ProductCallback callback) {
        if (productId == null || productId.trim().isEmpty()) {
            callback.onError("Invalid product ID");
            return;
        }
        productsRef.child(productId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Product p = snapshot.getValue(Product.class);
                if (p != null) {
                    callback.onSuccess(p);
                } else {
                    callback.onError("Product not found");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * The input is trimmed, but each stored SKU is compared as stored. The first matching child in
     * the snapshot's order is returned, and archived products can match.
     */
    public void findBySku(String sku, ProductCallback callback) {
        if (sku == null || sku.trim().isEmpty()) {
            callback.onError("SKU is empty");
            return;
        }
        final String targetSku = sku.trim();
        // Scan all products for a case-insensitive SKU match
        productsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Product p = ds.getValue(Product.class);
                    if (p != null && targetSku.equalsIgnoreCase(p.getSku())) {
                        callback.onSuccess(p);
                        return;
                    }
                }
                callback.onError("No product matching SKU: " + targetSku);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * Same scan as findBySku, but against the barcode: the input is trimmed, the comparison
     * ignores case, and the first match wins.
     */
    public void findByBarcode(String barcode, ProductCallback callback) {
        if (barcode == null || barcode.trim().isEmpty()) {
            callback.onError("Barcode is empty");
            return;
        }
        final String targetCode = barcode.trim();
        productsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Product p = ds.getValue(Product.class);
                    if (p != null && targetCode.equalsIgnoreCase(p.getBarcode())) {
                        callback.onSuccess(p);
                        return;
                    }
                }
                callback.onError("No product matching Barcode: " + targetCode);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    // --- Product CRUD ---

    public interface ActionCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    /**
     * Validates the name, scans every product for a clash, then builds and saves the record. A
     * field is checked for duplicates only if the new product fills it, so two products with blank
     * SKUs never clash on SKU. openingStock overwrites any stock quantity already set on product.
     */
    public void createProduct(Product product, double openingStock, ActionCallback callback) {
        if (product == null || product.getName() == null || product.getName().trim().isEmpty()) {
            callback.onError("Product name is required.");
            return;
        }

        // 1. Duplicate check by SKU or Barcode before saving
        productsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Product existing = ds.getValue(Product.class);
                    if (existing != null) {
                        // The trimmed new SKU is compared with each stored one ignoring case, so '
                        // ab-1 ' against 'AB-1' is a duplicate. The first clash ends the method
                        // without saving anything.
                        if (product.getSku() != null && !product.getSku().trim().isEmpty() &&
                                product.getSku().trim().equalsIgnoreCase(existing.getSku())) {
                            callback.onError("Duplicate SKU: A product with SKU '" + product.getSku() + "' already exists.");
                            return;
                        }
                        if (product.getBarcode() != null && !product.getBarcode().trim().isEmpty() &&
                                product.getBarcode().trim().equalsIgnoreCase(existing.getBarcode())) {
                            callback.onError("Duplicate Barcode: A product with Barcode '" + product.getBarcode() + "' already exists.");
                            return;
                        }
                    }
                }

                // No conflicts found, let's structure and insert!
                String prodId = productsRef.push().getKey();
                if (prodId == null) {
                    callback.onError("Failed to generate product key.");
                    return;
                }

                product.setProductId(prodId);
                // Auto generate SKU if empty: SKU-XXXXXX
                if (product.getSku() == null || product.getSku().trim().isEmpty()) {
                    // Takes the last six characters of the key, or the whole key if it is shorter,
                    // in upper case; a key ending in 'x9ab3q' gives 'SKU-X9AB3Q'.
                    String shortId = prodId.substring(Math.max(0, prodId.length() - 6)).toUpperCase(Locale.ROOT);
                    product.setSku("SKU-" + shortId);
                }

                // createdAt and updatedAt get the same timestamp, taken once.
                product.setStockQuantity(openingStock);
                long now = System.currentTimeMillis();
                product.setCreatedAt(now);
                product.setUpdatedAt(now);

                // Keys are paths relative to shopRef, which is why each entry carries its
                // products/ or stockMovements/ prefix.
                Map<String, Object> updates = new HashMap<>();
                updates.put("products/" + prodId, product);

                // Add first opening stock movement trail if stock > 0
                if (openingStock > 0) {
                    String moveId = movementsRef.push().getKey();
                    // A null key drops only the movement; the product is still saved.
                    if (moveId != null) {
                        StockMovement movement = new StockMovement(
                                moveId, prodId, product.getName(),
                                "OPENING_STOCK", 0.0, openingStock, openingStock,
                                product.getStockUnit(), "Opening Stock",
                                "Initial stock entered upon product creation",
                                "OPENING_STOCK", prodId, "Store Owner"
                        );
                        updates.put("stockMovements/" + moveId, movement);
                    }
                }

                // Perform single atomic update
                shopRef.updateChildren(updates, (error, ref) -> {
                    if (error != null) {
                        callback.onError(error.getMessage());
                    } else {
                        callback.onSuccess("Product '" + product.getName() + "' saved successfully!");
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * setValue replaces the whole product node with this object. Only updatedAt is refreshed here,
     * and no stock movement is recorded even when stockQuantity differs from the stored value.
     */
    public void updateProduct(Product product, ActionCallback callback) {
        if (product == null || product.getProductId() == null || product.getProductId().trim().isEmpty()) {
            callback.onError("Product ID missing for edit.");
            return;
        }

        String prodId = product.getProductId();
        product.setUpdatedAt(System.currentTimeMillis());

        productsRef.child(prodId).setValue(product, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Product updated successfully!");
            }
        });
    }

    // --- Stock Adjustment ---

    public void adjustStock(String productId, String adjustmentType, double quantity, String reason, String notes, ActionCallback callback) {
        if (productId == null || productId.trim().isEmpty()) {
            callback.onError("Product ID required for stock adjustment.");
            return;
        }

        DatabaseReference targetProductRef = productsRef.child(productId);
        // A one-element array lets the anonymous handler store the starting quantity and
        // onComplete read it back.
        final double[] qtyBefore = new double[1];
        // doTransaction may run more than once, against cached or null data, so it only computes
        // from currentData; its one other effect is noting the stock it started from, which the
        // last (committed) run leaves for the movement.
        targetProductRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                Product p = currentData.getValue(Product.class);
                // If the value is still null once the server's data is seen, the transaction
                // commits no data, and onComplete takes its failure branch because currentData
                // does not exist.
                if (p == null) {
                    return Transaction.success(currentData);
                }

                double oldQty = p.getStockQuantity();
                qtyBefore[0] = oldQty;
                double newQty = oldQty;

                if ("ADD".equalsIgnoreCase(adjustmentType)) {
                    newQty = oldQty + quantity;
                } else if ("REMOVE".equalsIgnoreCase(adjustmentType)) {
                    newQty = Math.max(0, oldQty - quantity);
                } else if ("SET".equalsIgnoreCase(adjustmentType)) {
                    // SET to exact value
                    newQty = Math.max(0, quantity);
                }

                p.setStockQuantity(newQty);
                p.setUpdatedAt(System.currentTimeMillis());

                currentData.setValue(p);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (error != null) {
                    callback.onError("Transaction error: " + error.getMessage());
                    return;
                }
                // Both a commit and an existing node are required. An aborted transaction and a
                // product that never existed both end in onError.
                if (committed && currentData != null && currentData.exists()) {
                    Product p = currentData.getValue(Product.class);
                    if (p != null) {
                        // Setup and save movement!
                        String moveId = movementsRef.push().getKey();
                        if (moveId != null) {
                            StockMovement movement = new StockMovement(
                                    moveId, productId, p.getName(),
                                    adjustmentType,
                                    qtyBefore[0], // qty before
                                    p.getStockQuantity() - qtyBefore[0], // quantity change value
                                    p.getStockQuantity(), // qty after
                                    p.getStockUnit(), reason, notes,
                                    "MANUAL_ADJUSTMENT", moveId, "Store Owner"
                            );
                            movementsRef.child(moveId).setValue(movement);
                        }
                        callback.onSuccess("Stock quantity updated to " + p.getFormattedQuantity() + "!");
                    } else {
                        callback.onSuccess("Stock updated successfully.");
                    }
                } else {
                    callback.onError("Product stock adjustment failed.");
                }
            }
        });
    }

    // --- Movement Lists ---

    public interface MovementsCallback {
        void onSuccess(List<StockMovement> movements);
        void onError(String error);
    }

    /**
     * Reads every movement once and filters in memory. A null productId returns all movements;
     * otherwise product ids are matched ignoring case.
     */
    public void getStockMovements(String productId, MovementsCallback callback) {
        movementsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<StockMovement> list = new ArrayList<>();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    StockMovement m = ds.getValue(StockMovement.class);
                    if (m != null) {
                        if (productId == null || productId.equalsIgnoreCase(m.getProductId())) {
                            list.add(m);
                        }
                    }
                }
                // Sort latest to oldest (descending by date)
                list.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
                callback.onSuccess(list);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * Soft delete: updateChildren changes only archived and updatedAt, so the product's other
     * fields and its movements stay. getProductCounts then skips the product, while getProducts
     * and observeProducts still return it.
     */
    public void archiveProduct(String productId, ActionCallback callback) {
        if (productId == null || productId.trim().isEmpty()) {
            callback.onError("Invalid product ID");
            return;
        }
        Map<String, Object> updates = new HashMap<>();
        updates.put("archived", true);
        updates.put("updatedAt", System.currentTimeMillis());

        productsRef.child(productId).updateChildren(updates, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Product archived successfully!");
            }
        });
    }

    // --- Category Management ---

    public interface CategoriesCallback {
        void onSuccess(List<Category> categories);
        void onError(String error);
    }

    public void getCategories(CategoriesCallback callback) {
        categoriesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // An absent or empty categories node triggers seeding instead of returning an
                // empty list, so a new shop gets the defaults on its first call.
                if (!snapshot.exists() || snapshot.getChildrenCount() == 0) {
                    // Store is empty, seed the default categories on the fly
                    seedDefaultCategories(callback);
                } else {
                    List<Category> categories = new ArrayList<>();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        Category c = ds.getValue(Category.class);
                        if (c != null) {
                            categories.add(c);
                        }
                    }
                    callback.onSuccess(categories);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * Writes eleven categories with fixed ids cat_def_1 to cat_def_11, by list position, replacing
     * the whole categories node. Because the ids are fixed, seeding twice overwrites the same
     * entries instead of adding copies. The callback gets the in-memory list whether the write
     * succeeds or not; a failure is only logged.
     */
    private void seedDefaultCategories(CategoriesCallback callback) {
        List<String> defaultNames = Arrays.asList(
                "LED Bulbs", "Tube Lights", "Switches", "Sockets",
                "Wires & Cables", "Holders", "MCB & Protection",
                "Fans & Accessories", "Extension Boards",
                "Electrical Accessories", "Other Electrical Products"
        );
        Map<String, Object> batch = new HashMap<>();
        List<Category> list = new ArrayList<>();
        for (int i = 0; i < defaultNames.size(); i++) {
            String name = defaultNames.get(i);
            String catId = "cat_def_" + (i + 1);
            Category cat = new Category(catId, name, true);
            batch.put(catId, cat);
            list.add(cat);
        }
        categoriesRef.setValue(batch, (error, ref) -> {
            if (error != null) {
                Log.w(TAG, "Failed to seed default categories: " + error.getMessage());
            }
            callback.onSuccess(list);
        });
    }

    /**
     * Unlike createProduct, no duplicate check is made. The push key is set on the category before
     * saving, so the stored object carries its own id.
     */
    public void createCategory(Category category, ActionCallback callback) {
        String catId = categoriesRef.push().getKey();
        if (catId == null) {
            callback.onError("Failed to generate category ID.");
            return;
        }
        category.setCategoryId(catId);
        categoriesRef.child(catId).setValue(category, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Category '" + category.getName() + "' created successfully!");
            }
        });
    }
}
