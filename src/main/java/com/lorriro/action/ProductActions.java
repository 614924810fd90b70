/*
 * Manages Product rows through an ORMLite DAO taken from the helper at construction. It saves,
 * deletes by serial number, clears, lists all rows, and looks up rows by serial number, by device
 * token, or by product code together with product type. Errors are printed and swallowed. List
 * methods start from an empty list, so they return an empty list rather than null when a query
 * fails, while single lookups return null.
 */
package com.lorriro.action;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lorriro.entity.Product;
import com.lorriro.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProductActions {
    private DatabaseHelper databaseHelper;
    private Dao<Product, String> productDao;

    public ProductActions(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        this.productDao = databaseHelper.getProductDao();
    }

    public void updateProduct(Product product){
        try {
            productDao.createOrUpdate(product);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insertProduct(Product product){
        try {
            // A duplicate id makes create throw; the exception is printed and the product is not
            // saved.
            productDao.create(product);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int deleteProduct(String serialNumber){

        int n = 0;
        try {
            DeleteBuilder<Product, String> builder = productDao.deleteBuilder();
            builder.where().eq("serialNumber", serialNumber);
            // Number of rows removed; it is 0 when nothing matched or the delete failed.
            n = builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return n;
    }

    public void clearTable(){
        try {
            TableUtils.clearTable(productDao.getConnectionSource(),  Product.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Product> getAllProduct(){
        // Set to an empty list first, so a failed query returns an empty list instead of null.
        List<Product> products = new ArrayList<>();
        try {
            products = productDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return products;
    }


    public  Product getProductBySerialNumber(String serialNumber){
        Product product = null;
        QueryBuilder<Product, String> builder = productDao.queryBuilder();
        try {
            builder.where().eq("serialNumber", serialNumber);
            // First match, or null when no product has that serial number.
            product = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return product;
    }


    public  Product getProductByDeviceToken(String deviceToken){
        Product product = null;
        QueryBuilder<Product, String> builder = productDao.queryBuilder();
        try {
            builder.where().eq("deviceToken", deviceToken);
            product = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return product;
    }

    public List<Product> getNonRegisteredProductByCode(String productCode, int productType){
        List<Product> products = new ArrayList<>();
        QueryBuilder<Product, String> builder = productDao.queryBuilder();
        try {

            // Both conditions must hold. For example, code "A1" with type 2 matches only rows that
            // have exactly that code and that type; no other column is checked.
            builder.where().eq("productCode", productCode).and().eq("productType", productType);

            products = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return products;
    }
}
