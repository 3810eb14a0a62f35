/*
 * Builds a greenDAO schema with Contact, Product and a ContactProduct join entity, links Contact
 * and Product to ContactProduct through one-to-many relations, then generates the DAO and entity
 * classes. The entities must exist before the relations are added, and generation runs last so
 * every relation is included.
 */
package com.velrania.mobinetwork2.dao;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

public class MobiNetworkDaoGenerator {
    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(10, "com.velrania.mobinetwork2.dao");
        // Hand-written code placed in KEEP sections of the generated entities survives
        // regeneration.
        schema.enableKeepSectionsByDefault();
        
        Entity contact = addContact(schema);
        Entity product = addProduct(schema);
        Entity contactProduct = addContactProduct(schema);
        
        // The contactID long column is added to ContactProduct and used as the foreign key, so
        // each Contact gets a list of its ContactProduct rows; with productID below this forms a
        // many-to-many between contacts and products.
        contact.addToMany(contactProduct, contactProduct.addLongProperty("contactID").getProperty());
        product.addToMany(contactProduct, contactProduct.addLongProperty("productID").getProperty());
        
        // The output path is relative to the working directory, so the generator must run from the
        // module root.
        new DaoGenerator().generateAll(schema, "./src/main/java");
    }

    private static Entity addContact(Schema schema) {
        Entity contact = schema.addEntity("Contact");
        // Adds a Long primary key named id.
        contact.addIdProperty();
        contact.addStringProperty("identity");
        contact.addStringProperty("phoneNumber");
        contact.addStringProperty("email");
        contact.addStringProperty("entreprise");
        contact.addStringProperty("address");
        contact.addStringProperty("uid");
        contact.addStringProperty("syncedDate");
        contact.addStringProperty("note");
        contact.addStringProperty("author");
        contact.addIntProperty("rate");
        contact.addBooleanProperty("beingEdited");
        return contact;
    }
    
    private static Entity addProduct(Schema schema) {
        Entity product = schema.addEntity("Product");
        product.addIdProperty();
        product.addStringProperty("name");
        return product;
    }
    
    private static Entity addContactProduct(Schema schema) {
        Entity contactProduct = schema.addEntity("ContactProduct");
        contactProduct.addIdProperty();
        return contactProduct;
    }
}
