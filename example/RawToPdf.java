/*
 * Reads the raw image named by the first argument and writes it, scaled to fit one page, as a PDF
 * to the second argument.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.codec.RawImage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Turns a raw image file into a one-page PDF: RawToPdf image.raw image.pdf
 */
public class RawToPdf {
	public static void main(String[] args) throws Exception {
		Image img = RawImage.getImage(new File(args[0]).toURI().toURL());
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(args[1]));
		document.open();
		// Fits the image inside the page margins, keeping its aspect ratio.
		img.scaleToFit(document.right() - document.left(), document.top() - document.bottom());
		document.add(img);
		document.close();
	}
}
