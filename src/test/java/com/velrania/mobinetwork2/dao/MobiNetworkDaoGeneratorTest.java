package com.velrania.mobinetwork2.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.greenrobot.daogenerator.DaoGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MobiNetworkDaoGeneratorTest {

    @Test
    public void writesTheDaoClassesUnderTheProjectLayout() throws Exception {
        Path root = Files.createTempDirectory("project");
        Path out = Files.createDirectories(root.resolve("src/main/java"));
        String classPath = String.join(File.pathSeparator,
                where(MobiNetworkDaoGenerator.class), where(DaoGenerator.class), where(freemarker.template.Configuration.class));

        Process generator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, MobiNetworkDaoGenerator.class.getName())
                .directory(root.toFile()).inheritIO().start();

        assertEquals(0, generator.waitFor());
        Path dao = out.resolve("com/velrania/mobinetwork2/dao");
        for (String name : new String[]{"Contact", "ContactDao", "Product", "ProductDao", "ContactProduct", "ContactProductDao", "DaoMaster", "DaoSession"}) {
            assertTrue(name, Files.exists(dao.resolve(name + ".java")));
        }
        assertTrue(Files.readString(dao.resolve("ContactProductDao.java")).contains("ProductID = new Property(2, Long.class, \"productID\""));
    }

    private static String where(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
