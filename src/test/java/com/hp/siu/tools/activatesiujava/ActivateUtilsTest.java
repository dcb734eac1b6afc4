/*
 * Checks activateUtils.getAliasList on a temporary lib tree: it reads cmdaliases.ini, then
 * plugincmdaliases.ini, then the plugincmdaliases.d files in name order, one entry per
 * non-comment, non-blank line.
 */
package com.hp.siu.tools.activatesiujava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActivateUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes("UTF-8"));
  }

  @Test
  public void aliasListReadsAllFilesAndRemovesExactExclusions() throws IOException {
    Path root = tmp.getRoot().toPath();
    write(root.resolve("lib/cmdaliases.ini"), "# comment\n\n  foo\nfoo gui\nbar = value\n");
    write(root.resolve("lib/plugincmdaliases.ini"), "baz\nfoo\n");
    write(root.resolve("lib/plugincmdaliases.d/b.ini"), "two\n");
    write(root.resolve("lib/plugincmdaliases.d/a.ini"), "one\n");
    String r = root.toString();

    // "  foo" loses its leading spaces, and "bar = value" keeps only "bar ", trailing space
    // included. a.ini comes before b.ini although it was written later. Duplicates stay, and an
    // unknown type removes nothing.
    assertArrayEquals(new Object[] {"foo", "foo gui", "bar ", "baz", "foo", "one", "two"},
        activateUtils.getAliasList(r, "NoSuchType"));
    // excludedaliases-Test.ini in the test resources lists "foo".
    assertArrayEquals(new Object[] {"foo gui", "bar ", "baz", "one", "two"},
        activateUtils.getAliasList(r, "Test"));

    // A missing plugincmdaliases.ini makes the call throw instead of skipping that file.
    Files.delete(root.resolve("lib/plugincmdaliases.ini"));
    assertThrows(IOException.class, () -> activateUtils.getAliasList(r, "Test"));
  }
}
