/*
 * Runs PdfAndExcelGenerAtc's PDF and Excel generation end to end. Each test loads a data tree into
 * Etf, writes a small XML config to a temp file, calls the generator, and reads the output back
 * with iText or POI. The generators are expected to return 0 on success and -1 on failure, and the
 * tests check both the result and the file left behind. Etf's tree is static and shared, so every
 * test sets it again before running.
 */
package mirevel.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import mirevel.engine.context.Etf;

public class PdfAndExcelGenerAtcTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a new temp file and returns its path, which the tests pass as
	 * the config.
	 */
	private String file(String content) throws Exception
	{
		File file = tmp.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private HSSFWorkbook workbook(String path) throws Exception
	{
		try (FileInputStream in = new FileInputStream(path))
		{
			return new HSSFWorkbook(in);
		}
	}

	@Test
	public void pdfGenerateFillsFieldsAndFlattensForm() throws Exception
	{
		Etf.setTree(new SAXReader().read(new File("example/data.xml")));
		String out = tmp.getRoot() + "/out.pdf";
		// The field keyed NONE is expected to leave its amount field unfilled, and the check for
		// 12500 below relies on that.
		String config = file("<C><F KEY=\"customer\" TAG=\"customer\"/><F KEY=\"NONE\" TAG=\"amount\"/></C>");
		assertEquals(0, PdfAndExcelGenerAtc.PdfGenerate("example/template.pdf", config, out));
		PdfReader reader = new PdfReader(out);
		// An empty field map shows the form was flattened, not just filled.
		assertTrue(reader.getAcroFields().getFields().isEmpty());
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(text, text.contains("Zhang San") && !text.contains("12500"));
	}

	@Test
	public void pdfGenerateFailsOnMissingTemplateOrBadConfig() throws Exception
	{
		Etf.setTree(new SAXReader().read(new File("example/data.xml")));
		String out = tmp.getRoot() + "/out.pdf";
		String config = file("<C><F KEY=\"customer\" TAG=\"customer\"/></C>");
		assertEquals(-1, PdfAndExcelGenerAtc.PdfGenerate("example/none.pdf", config, out));
		assertEquals(-1, PdfAndExcelGenerAtc.PdfGenerate("example/template.pdf", file("not xml"), out));
		// Even after the failed calls, a readable PDF with no form fields is expected at out.
		assertTrue(new PdfReader(out).getAcroFields().getFields().isEmpty());

		// A template that has an owner password makes the stamper refuse it; the output file must then be closed.
		String locked = tmp.getRoot() + "/locked.pdf";
		PdfStamper lock = new PdfStamper(new PdfReader("example/template.pdf"), new FileOutputStream(locked));
		lock.setEncryption(null, "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		lock.close();
		// The canonical path allows an exact comparison with the targets of the /proc/self/fd
		// links.
		String lockedOut = new File(tmp.getRoot(), "locked-out.pdf").getCanonicalPath();
		assertEquals(-1, PdfAndExcelGenerAtc.PdfGenerate(locked, config, lockedOut));
		// This check works only on Linux: no open descriptor of this process may still point at
		// the output file.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
		{
			for (Path fd : fds)
			{
				assertFalse(lockedOut.equals(String.valueOf(Files.readSymbolicLink(fd))));
			}
		}
	}

	@Test
	public void excelGenerateWritesHeaderAndOneRowPerRecord() throws Exception
	{
		Etf.setTree(DocumentHelper.parseText(
				"<ROOT><LIST><R><A>1</A><B>x</B></R><R><A>2</A></R></LIST></ROOT>"));
		String out = tmp.getRoot() + "/out.xls";
		String config = file("<C><F KEY=\"b\" TAG=\"TB\"/><F KEY=\"a\" TAG=\"TA\"/></C>");
		assertEquals(0, PdfAndExcelGenerAtc.ExcelGenerate("list", "LIST", config, out));
		HSSFSheet sheet = workbook(out).getSheet("list");
		// Columns follow the config order, not the order of the fields in each record. A record
		// that has no B gives an empty string cell.
		String[][] expected = {{"TB", "TA"}, {"x", "1"}, {"", "2"}};
		assertEquals(2, sheet.getLastRowNum());
		for (int r = 0; r < expected.length; r++)
		{
			for (int c = 0; c < 2; c++)
			{
				assertEquals(expected[r][c], sheet.getRow(r).getCell(c).getStringCellValue());
			}
		}

		// A missing list node returns -1, but the workbook written still has only the named sheet,
		// and that sheet is empty.
		assertEquals(-1, PdfAndExcelGenerAtc.ExcelGenerate("empty", "NONE", config, out));
		HSSFWorkbook failed = workbook(out);
		assertEquals(1, failed.getNumberOfSheets());
		assertEquals(0, failed.getSheet("empty").getPhysicalNumberOfRows());
	}

	@Test
	public void excelGenerateMovesOverflowToSecondSheet() throws Exception
	{
		Element list = DocumentHelper.createDocument(DocumentHelper.createElement("ROOT"))
				.getRootElement().addElement("LIST");
		// The header takes row 0, and records 0 to 65533 fill rows 1 to 65534. Record 65534 then
		// goes to row 0 of sheet2, with no header before it, as the assertions below show.
		for (int i = 0; i < 65535; i++)
		{
			list.addElement("R").addElement("A").setText(String.valueOf(i));
		}
		Etf.setTree(list.getDocument());
		String out = tmp.getRoot() + "/out.xls";
		assertEquals(0, PdfAndExcelGenerAtc.ExcelGenerate("list", "LIST", file("<C><F KEY=\"a\" TAG=\"TA\"/></C>"), out));
		HSSFWorkbook wb = workbook(out);
		assertEquals(65534, wb.getSheet("list").getLastRowNum());
		assertEquals("65533", wb.getSheet("list").getRow(65534).getCell(0).getStringCellValue());
		assertEquals(0, wb.getSheet("sheet2").getLastRowNum());
		assertEquals("65534", wb.getSheet("sheet2").getRow(0).getCell(0).getStringCellValue());
	}
}
