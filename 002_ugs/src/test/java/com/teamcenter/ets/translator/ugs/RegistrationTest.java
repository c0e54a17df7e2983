/*
 * Loads the plug-in registration properties from the classpath and checks each entry names a
 * loadable class of the kind its key suffix requires. It then checks that the set of packages
 * those classes live in equals the set of directories under the main source tree, so every plug-in
 * package is registered and no registration points elsewhere.
 */
package com.teamcenter.ets.translator.ugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teamcenter.ets.extract.ITaskPrep;
import com.teamcenter.ets.load.IDatabaseOperation;
import com.teamcenter.ets.request.RequestFilter;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** The registration file that conf/Service.properties imports names a working class for every plug-in. */
public class RegistrationTest
{
    @Test
    public void everyPluginPackageIsRegisteredWithClassesOfTheRightKind() throws Exception
    {
        Properties zProps = new Properties();
        // A missing resource gives a null stream, so load fails with an exception rather than
        // passing on an empty registration.
        try (InputStream zIn = getClass().getClassLoader().getResourceAsStream("com/teamcenter/ets/translator/ugs/translators.properties"))
        {
            zProps.load(zIn);
        }
        Set<String> zRegistered = new TreeSet<String>();
        for (String scKey : zProps.stringPropertyNames())
        {
            // Passing false loads the class without running its static initializers; a wrong class
            // name fails the test with ClassNotFoundException.
            Class<?> zClass = Class.forName(zProps.getProperty(scKey), false, getClass().getClassLoader());
            // A key ending ".Prepare" must name an ITaskPrep, one ending ".Load" an
            // IDatabaseOperation, and any other key a RequestFilter.
            Class<?> zKind = scKey.endsWith(".Prepare") ? ITaskPrep.class
                : scKey.endsWith(".Load") ? IDatabaseOperation.class : RequestFilter.class;
            assertTrue(scKey, zKind.isAssignableFrom(zClass));
            // Strips the common prefix, so a class in com.teamcenter.ets.translator.ugs.foo yields
            // "foo"; several keys from one package collapse to one set entry.
            zRegistered.add(zClass.getPackage().getName().replace("com.teamcenter.ets.translator.ugs.", ""));
        }
        Set<String> zPackages = new TreeSet<String>();
        // The path is relative to the working directory, so the test must run from the module root
        // or listFiles returns null.
        for (File zDir : new File("src/main/java/com/teamcenter/ets/translator/ugs").listFiles(File::isDirectory))
        {
            zPackages.add(zDir.getName());
        }
        assertEquals(zPackages, zRegistered);
    }
}
