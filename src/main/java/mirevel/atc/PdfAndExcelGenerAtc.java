/*
 * Fills documents from the data tree held by Etf. PdfGenerate stamps a PDF form template,
 * ExcelGenerate writes an .xls workbook, and each returns 0 on success or -1 on failure. Both read
 * a configuration XML in which each child of the root carries a KEY attribute, looked up in
 * uppercase in the data tree, and a TAG attribute, used as the PDF field name or the Excel column
 * title; document order is kept. File names are resolved through the ResourceLocator taken from
 * Context. main runs one entry point, chosen by its @Named value, against a tree loaded from an
 * XML file.
 */
package mirevel.atc;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.util.ResourceLocator;
import mirevel.util.TdException;

/**
 * @title PDF和EXCEL生成
 */
public class PdfAndExcelGenerAtc
{
	/**
	 * 用数据树填充PDF模板生成对应的PDF文件
	 * @param ContTemp
	 * @param ConFil
	 * @param PDFFil
	 * @return 0:成功; -1:失败;
	 * @throws TdException
	 */
	@Named("PdfGenerate")
	public static int PdfGenerate(
			@Named("ContTemp") String ContTemp, 
			@Named("ConFil") String ConFil,
			@Named("PDFFil") String PDFFil) throws TdException
	{
		int result = 0;
		PdfReader reader = null;
		PdfStamper stamper = null;
		FileOutputStream out = null;
		AcroFields form = null;
		ResourceLocator rl = (ResourceLocator)Context.getInstance(ResourceLocator.class);
		
		try
		{
			reader = new PdfReader(rl.getResource(ContTemp));
			out = new FileOutputStream(rl.getFile(PDFFil));
			stamper = new PdfStamper(reader, out);
			form = stamper.getAcroFields();
			// A -1 from filling does not stop the run: the form is still flattened and the output
			// still written, and that -1 is what gets returned.
			result = fillPDFSheet(form, rl.getFile(ConFil));
			// Flattening takes effect when the stamper is closed in finally, turning the filled
			// fields into fixed page content.
			stamper.setFormFlattening(true);
			Log.info("合同套打操作完成", new Object[0]);
		}
		catch (IOException e)
		{
			// This also catches an output file that cannot be opened; then no stamper exists yet,
			// so finally closes only the reader.
			Log.info("执行PdfGenerate原子函数出错，加载PDF模板文件失败:" + ContTemp, new Object[0]);
			result = -1;
		} catch (DocumentException e)
		{
			Log.info("执行PdfGenerate原子函数出错，解析PDF模板文件失败:" + ContTemp, new Object[0]);
			result = -1;
		}
		finally
		{
			// Closing the stamper writes the output using the reader, so the reader is closed only
			// afterwards. The stamper also closes the output file; without one it is closed here.
			if (stamper != null)
			{
				try
				{
					stamper.close();
				} catch (Exception e1)
				{
					Log.info("执行PdfGenerate原子函数出错，PdfStamper无法关闭", new Object[0]);
					// The output is written during close, so a failure here also marks the run as
					// failed.
					result = -1;
				}
			}
			else if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e1)
				{
					Log.info("执行PdfGenerate原子函数出错，IO流无法关闭", new Object[0]);
				}
			}
			if (reader != null)
			{
				reader.close();
			}
		}
		return result;
	}
	
	/**
	 * 将字段值/标签填入pdf文件
	 * @param form
	 * @param conFil
	 */
	@SuppressWarnings("unused")
	private static int fillPDFSheet(AcroFields form, File conFil)
	{
		try
		{
			// Config errors map to -1 here, and any other exception thrown while setting fields is
			// logged and turned into -1 rather than passed on to PdfGenerate.
			Map<String, String> talMap = ReadConfigXml(conFil);
			setFields(form, talMap);
			return 0;
		} catch (MalformedURLException e)
		{
			Log.info("执行PdfGenerate原子函数出错，加载配置文件失败：" + conFil, new Object[0]);
			return -1;
		} catch (org.dom4j.DocumentException e)
		{
			Log.info("执行PdfGenerate原子函数出错，解析配置文件失败：" + conFil, new Object[0]);
			return -1;
		} catch (Exception e)
		{
			Log.info("执行PdfGenerate原子函数出错，往PDF文件SET值失败", new Object[0]);
			return -1;
		}
	}
	
	/**
	 * 配置文件读取内容：字段名  标签名
	 * @param form
	 * @param talMap
	 * @throws IOException
	 * @throws DocumentException
	 */
	private static void setFields(AcroFields form, Map<String, String> talMap) throws IOException, DocumentException
	{
		for (Map.Entry<String, String> entry : talMap.entrySet())
		{
			// KEY is uppercased before the lookup, so KEY name reads the NAME child. A null from
			// the tree becomes an empty string, which leaves the field blank.
			String colNam = entry.getKey().toUpperCase();
			String dest = entry.getValue();
			String val = Etf.getChildValue(colNam);
			val = (val == null) ? "" : val;
			Log.info("pdf模板标签TAG: " + dest + " ;填充值: " + val, new Object[]{""});
			form.setField(dest, val);
		}
	}
	
	
	/**
	 * 用数据树生成Excel
	 * @param SheetNam   SheetName
	 * @param NodeNam    父节点
	 * @param ConFil     2列的配置文件，列名+列标题
	 * @param ExcelFil   输出Excel文件名称
	 * 
	 * @return    0:成功
	 * 			 -1: 失败     (Etf内没有找到NodeNam;  读取配置文件失败; 写Excel文件失败)
	 * @throws TdException 
	 */
	@Named("ExcelGenerate")
	public static int ExcelGenerate(
			@Named("SheetNam") String SheetNam, 
			@Named("NodeNam") String NodeNam, 
			@Named("ConFil") String ConFil,
			@Named("ExcelFil") String ExcelFil) throws TdException
	{
		int result = 0;
		ResourceLocator rl = (ResourceLocator)Context.getInstance(ResourceLocator.class);
		// 建立新HSSFWorkbook对象
		HSSFWorkbook wb = new HSSFWorkbook();
		// 产生Excel表 
		HSSFSheet sheet = wb.createSheet(SheetNam);
		// 默认宽度
		sheet.setColumnWidth(30, 0);
		// The workbook is written even when filling returns -1, for example for an empty node,
		// giving a file with an empty sheet. result keeps that -1 whether or not the write
		// succeeds.
		result = fillExcelSheet(wb, sheet, NodeNam, rl.getFile(ConFil));
		
		FileOutputStream filOut = null;
		try 
		{
			filOut = new FileOutputStream(rl.getFile(ExcelFil));			
			wb.write(filOut);	
			filOut.flush();
			Log.info("执行ExcelGenerate原子函数完成！", new Object[0]);
		}
		catch(FileNotFoundException e)
		{
			Log.info("执行ExcelGenerate原子函数出错，加载Excel文件失败:" + ExcelFil, new Object[0]);
			result = -1;
		} catch (IOException e)
		{
			Log.info("执行ExcelGenerate原子函数出错，生成Excel文件失败:" + ExcelFil, new Object[0]);
			result = -1;
		}
		finally
		{
			if (filOut != null)
			{
				try
				{
					filOut.close();			
				} catch (IOException e)
				{
					Log.info("执行ExcelGenerate原子函数出错，IO流无法关闭！", new Object[0]);
					result = -1;
				}

			}
		}
		return result;
	}
	
	/**
	 * 生成Excel表格头和内容
	 * @param wb
	 * @param sheet
	 * @param node
	 * @param conFil
	 * @return
	 */
	private static int fillExcelSheet(HSSFWorkbook wb, HSSFSheet sheet, String node, File conFil)
	{
		int result = 0;
		Map<String, String> talMap = null;
		
		// A missing node and a node with no children are both failures, checked before the config
		// is read.
		List<Element> valList = Etf.childs(node);
		if (valList == null || valList.size() < 1)
		{
			Log.info("执行ExcelGenerate原子函数出错，Etf设置" + node + "的值不成功", new Object[0]);
			return -1;
		}
		try
		{
			talMap = ReadConfigXml(conFil);
			
		} catch (MalformedURLException e)
		{
			Log.info("执行ExcelGenerate原子函数出错，加载配置文件失败:" + conFil, new Object[0]);
			result = -1;
		} catch (org.dom4j.DocumentException e)
		{
			Log.info("执行ExcelGenerate原子函数出错，解析配置文件失败:" + conFil, new Object[0]);
			result = -1;
		}
		// talMap is still null only after one of the two caught exceptions, and in that case
		// result is already -1.
		if (talMap == null)
		{
			return result;
		}
		// The same entry set drives the header and every data row, and LinkedHashMap keeps one
		// iteration order, so column N means the same KEY in both.
		Set<Map.Entry<String, String>> head = talMap.entrySet();
		
		crtExcelHead(sheet, head);
		
		fillExcelContent(wb, sheet,valList, head);

		return result;
	}
	
	/**
	 * 创建Excel表头
	 * @param sheet
	 * @param head
	 */
	private static void crtExcelHead(HSSFSheet sheet, Set<Map.Entry<String, String>> head) 
	{
		HSSFRow row = null;  
		HSSFCell cell = null;  
		// 产生表格标题行  
		row = sheet.createRow(0);
		int index = 0;
		for(Iterator<Map.Entry<String, String>> itrh = head.iterator(); itrh.hasNext(); index++)
		{
			Map.Entry<String, String> entry = itrh.next();
			//设置宽度
			sheet.setColumnWidth(index, 5000);
			cell = row.createCell(index, HSSFCell.ENCODING_UTF_16);
			cell.setCellValue(entry.getValue());
		}
	}
	
	/**
	 * 填充excel表内容
	 * @param wb
	 * @param sheet
	 * @param docList
	 * @param head
	 */
	private static void fillExcelContent(HSSFWorkbook wb, HSSFSheet sheet, List<Element> docList, Set<Map.Entry<String, String>> head) 
	{
		
		HSSFRow row = null;
		HSSFCell cell = null; 
		int rowIndex = 1;
		int sheetIndex =  2;
		Element record = null;
		
		for(Iterator<Element> itr = docList.iterator(); itr.hasNext();)
		{
			// Row 0 holds the header, so the first sheet takes records at rows 1 to 65534 and each
			// later sheet takes 65535. With 70000 records, the first sheet gets 65534 and sheet2
			// gets 4466.
			if(rowIndex >= 65535)
			{
				// Continuation sheets are named sheet2, sheet3 and so on, start at row 0 and get
				// no header row.
				sheet = wb.createSheet("sheet" + sheetIndex);
				sheetIndex ++;
				rowIndex = 0;
			}
			record = itr.next();
			//填充内容
			row = sheet.createRow(rowIndex);
			int colIndex = 0;
			for(Iterator<Map.Entry<String, String>> itrh = head.iterator(); itrh.hasNext(); colIndex++)
			{
				Map.Entry<String, String> entry = itrh.next();
				cell = row.createCell(colIndex, HSSFCell.ENCODING_UTF_16);
				// Each cell is the text of the record's child named by the uppercased KEY for that
				// column.
				cell.setCellValue(getElementText(record, entry.getKey()));
			}
			rowIndex ++;
		}
	}
	
	private static String getElementText(Element em, String key)
	{
		// Only the first child with that uppercase name is read. A record without it gives an
		// empty cell instead of an error.
		Element e = em.element(key.toUpperCase());
		if(e == null)
		{
			return "";
		}
		return e.getText();
	}

	/**
	 * @param fileName
	 * @return
	 * @throws MalformedURLException
	 * @throws org.dom4j.DocumentException
	 */
	@SuppressWarnings("unchecked")
	private static Document read(File fileName) throws MalformedURLException, 
			org.dom4j.DocumentException
	{
		SAXReader reader = new SAXReader();
		// 不解析外部实体
		reader.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Each external entity, such as a referenced DTD, is read as empty input instead
				// of being loaded.
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(fileName);
	}
	
	/**
	 * @param configXml
	 * @return
	 * @throws MalformedURLException
	 * @throws org.dom4j.DocumentException
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> ReadConfigXml(File configXml) throws MalformedURLException, 
			org.dom4j.DocumentException {
		// Entries follow the config's element order. A repeated KEY keeps its first position but
		// takes the last TAG.
		Map<String, String> map = new LinkedHashMap<String, String>();
		Document doc = read(configXml);
		if(doc == null) {
			throw new org.dom4j.DocumentException();
		}
		Element root = doc.getRootElement();
		for (Iterator iter = root.elementIterator(); iter.hasNext();)
		{
			Element element = (Element) iter.next();
			// Every child of the root counts, whatever its element name. A missing KEY or TAG
			// attribute is stored as null.
			map.put(element.attributeValue("KEY"), element.attributeValue("TAG"));
		}
		return map;
	}

	/**
	 * 代替引擎运行一个原子函数：args[0]为数据树XML文件，args[1]为函数的@Named名，其余为该函数的参数
	 */
	public static void main(String[] args) throws InstantiationException,
			IllegalAccessException, InvocationTargetException, MalformedURLException, org.dom4j.DocumentException {
		// The tree file is parsed with the same entity handling as the config files, and it
		// becomes the tree that both entry points read.
		Etf.setTree(read(new File(args[0])));
		// getMethods lists only public methods, so just the two annotated entry points can match.
		// For example, tree.xml ExcelGenerate Sheet1 LIST cfg.xml out.xls calls ExcelGenerate with
		// four strings.
		for (Method method : PdfAndExcelGenerAtc.class.getMethods())
		{
			Named named = method.getAnnotation(Named.class);
			if (named != null && named.value().equals(args[1]))
			{
				// The remaining arguments are passed as strings in order and must match the
				// parameter count, otherwise invoke throws. The printed value is 0 or -1.
				System.out.println(method.invoke(null, (Object[]) Arrays.copyOfRange(args, 2, args.length)));
			}
		}
	}
}
