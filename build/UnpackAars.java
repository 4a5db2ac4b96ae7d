/*
 * Build step that copies the compiled classes out of every AAR in a directory. Each AAR is read as
 * a zip, and its classes.jar entry is streamed as a nested zip. Each .class entry inside it lands
 * under the output folder at its package path.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Build step: unpacks the .class files of each AAR's classes.jar in args[0] into the folder args[1]. */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        // listFiles gives null when args[0] is not a readable directory, and the method then
        // returns without writing anything.
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classesJar = zip.getEntry("classes.jar");
                // An AAR with no classes.jar entry adds nothing and does not stop the loop.
                if (classesJar == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classesJar))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                        Path target = Path.of(args[1], entry.getName());
                        Files.createDirectories(target.getParent());
                        // The copy stops at the end of the current zip entry, so each call writes
                        // exactly one class. REPLACE_EXISTING lets a later AAR's class overwrite
                        // an earlier one with the same name.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
