package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter for Molecule files.
 */

public class MolFileFilter extends FileFilter {
	 private String[] extensions;
	 private String description;
	 private String format;
	 private String extension;

	 /**
	  * Creates a filter with the given format.
	  * @param format the format.
	  */
	 public MolFileFilter(String format) {
		  this.format = format;
		  String shortDesc = "";
		  MFileFormat mff = MFileFormatUtil.getFormat(format);

		  // The special name takes every molfile extension. It has an empty preferred extension
		  // and no pattern list in the description.
		  if (format.equals("ALL_STRUCTURE_FILES")) {
				shortDesc = "All structure files";
				extensions = MFileFormatUtil.getMolfileExtensions();
				extension = "";
		  }
		  else if(mff != null) {
				shortDesc = mff.getDescription();
				loadExtensions(mff);
		  }
		  else { // Extension without format
				extension = format;
				extensions = new String[] {'.' + extension};
		  }
		  buildDescription(format, shortDesc);
	 }

	 /**
	  * Creates a file filter for the given File format.
	  * @param format the file format.
	  */
	 public MolFileFilter(MFileFormat format) {
		  this.format = format.getName();
		  loadExtensions(format);
		  buildDescription(this.format, format.getDescription());
	 }

	 /**
	  * The format must have at least one extension. The first one is kept without the dot, before
	  * every entry is prefixed with one.
	  */
	 private void loadExtensions(MFileFormat mfmt) {
		  extensions = mfmt.getExtensions();
		  extension = extensions[0];
		  for (int i = 0; i < extensions.length; ++i) {
				extensions[i] = '.' + extensions[i];
		  }
	 }

	 private void buildDescription(String format, String shortDesc) {
		  // Example: description "Desc" with {".a", ".b"} gives "Desc (*.a *.b)".
		  StringBuffer desc = new StringBuffer(shortDesc);

		  if (!format.equals("ALL_STRUCTURE_FILES")) {
				desc.append(" (");
				for (int i = 0; i < extensions.length; ++i) {
					 desc.append('*').append(extensions[i]);
					 if (i < extensions.length - 1) {
						  desc.append(' ');
					 }
				}
				desc.append(')');
		  }
		  description = desc.toString();
	 }

	 /**
	  * Returns whether an extension matches in the file's extension.
	  * @param f the file to be accepts.
	  * @return <code>true</code> if the file's name ends with any of the
	  * filter's extensions.
	  */
	 public boolean accept(File f) {
		  if (f != null) {
				// Directories are always accepted so the chooser can navigate into them.
				if (f.isDirectory()) {
					 return true;
				}
				// Only the file name is lower-cased, so matching assumes lower-case extensions. A
				// "*" entry accepts every file.
				String fname = f.getName().toLowerCase();
				for (int i = 0; i < extensions.length; ++i) {
					 String ext = extensions[i];
					 if (fname.endsWith(ext) || ext.equals("*")) {
						  return true;
					 }
				}
		  }
		  return false;
	 }

	 /**
	  * Returns the filter's description.
	  * @return the description.
	  */
	 public String getDescription() {
		  return description;
	 }

	 /**
	  * Returns the filter's prefered format.
	  * @return the format string.
	  */
	 public String getFormat() {
		  return format;
	 }

	 /**
	  * Returns the filter's prefered extension.
	  * @return the extension string.
	  */
	 public String getExtension() {
		  return extension;
	 }

	 public String toString() {
		  String str = super.toString();
		  int index = str.lastIndexOf('.');
		  // The package is stripped from the default text: "x.y.MolFileFilter@1f" becomes
		  // "MolFileFilter@1f[smiles]".
		  StringBuffer cb = new StringBuffer(index >= 0 ? str.substring(index + 1) :
				str);

		  cb.append('[');
		  cb.append(format);
		  cb.append(']');
		  return cb.toString();
	 }

}
