/*
 * Checks that newFileFromZIP places a zip entry under the target folder and throws IOException for
 * any entry whose path leaves it.
 */
package zeu.chasm.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipOperationsTest {
	@Test
	void newFileFromZIPKeepsEntriesInsideTheTarget(@TempDir File temp) throws IOException {
		File target = new File(temp, "target");
		assertEquals(new File(target, "maps/one.map"), ZipOperations.newFileFromZIP(target, new ZipEntry("maps/one.map")));
		assertThrows(IOException.class, () -> ZipOperations.newFileFromZIP(target, new ZipEntry("../x")));
		// This path lands in a sibling folder whose name starts with "target", so checking the
		// path text's prefix alone would let it through.
		assertThrows(IOException.class, () -> ZipOperations.newFileFromZIP(target, new ZipEntry("../target2/x")));
	}
}
