/*
 * Extracts zip archives either to a folder or into the product database. unzip copies each file
 * entry to a path built from a prefix plus the entry name. unzipToDatabase first counts the
 * entries of a zip file so it can report progress, then reads each entry into memory and stores it
 * as a TableItemProduct row under a category, with separate handling for template, mask and font
 * types. unzipAssetToDatabase stores entries the same way from an archive in the app assets,
 * without progress or template handling. Font files are written to a papefont folder on external
 * storage, and their rows hold the file path with no bytes; hasParentSegment makes every method
 * skip names with a ".." segment before writing.
 */
package com.obnorix.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.ui.TemplateScreenActivity;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Decompress {
	/**
	 * Path of the archive that unzip reads.
	 */
	private String _zipFile;
	/**
	 * Prefixed directly to each entry name with no separator added, so it must end with a
	 * separator for files to land inside the folder.
	 */
	private String _location;

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;
	}

	/**
	 * Reads entries in order and creates no directories, so a file inside a subfolder can only be
	 * written if that folder already exists. Any open or read error ends the whole loop and is
	 * only logged.
	 */
	public void unzip() {
		try {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				ALog.v("Decompress", "Unzipping " + ze.getName());

				if (!ze.isDirectory()) {
					// Names such as "a/../b.png" are skipped, because splitting them gives the
					// parts "a", ".." and "b.png".
					if (hasParentSegment(ze.getName())) {
						continue;
					}
					FileOutputStream fout = new FileOutputStream(_location + ze.getName());
					byte[] buffer = new byte[1024];
					int length = 0;

					// read returns only the bytes of the current entry and -1 at its end, so this
					// loop copies exactly one file.
					while ((length = zin.read(buffer)) > 0) {
						fout.write(buffer, 0, length);
					}

					zin.closeEntry();
					fout.close();
				}

			}
			zin.close();
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * Buffers the whole stream in memory until read returns -1. The stream is not closed here, so
	 * the caller still owns it.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	@SuppressWarnings("resource")
	public static boolean unzipToDatabase(SQLiteDatabase db, int cateId, File f, String productType, String pathCopy) {

		try {
			ALog.e("unzipToDatabase", "zipFile exist:" + f.exists());
			FileInputStream fin = new FileInputStream(f);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			int numberZipEntry = 0;

			// calc zip entry
			FileInputStream fi = new FileInputStream(f);
			ZipInputStream zi = new ZipInputStream(fi);
			try {
				// Directory entries are counted too, so the progress steps cover every entry.
				while ((ze = zi.getNextEntry()) != null) {
					numberZipEntry++;

					if (!ze.isDirectory()) {
						try {
							zi.closeEntry();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			} catch (EOFException e) {
				e.printStackTrace();
			}

			ALog.e("TAG", "unzip numberZipEntry: " + numberZipEntry);
			try {
				zi.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// The step is integer division. For example, 3 entries give a step of 33, so the first
			// two entries report 33 and 66.
			int percent = 0;
			int diference = 100;
			if (numberZipEntry > 0) {
				diference = 100 / numberZipEntry;
			}

			int entryCount = 0;

			while ((ze = zin.getNextEntry()) != null) {
				ALog.v("Decompress", "Unzipping " + ze.getName() + " Product type:" + productType);
				entryCount++;
				// The last entry always reports 100, so rounding cannot leave the bar short. For
				// example, with 3 entries it reports 100 instead of 99. Progress goes to the first
				// live screen, checked in this order: download category, web store, then photo
				// edit.
				if (entryCount == numberZipEntry) {
					if (DownloadCategoryActivity.getInstance() != null) {
						DownloadCategoryActivity.getInstance().getSaveDataToFile().doProgress(100);
					} else if (WebStoreActivity.getInstance() != null) {
						WebStoreActivity.getInstance().getSaveDataToFile().doProgress(100);
					} else if (NewEditPhotoActivity.getInstance() != null) {
						NewEditPhotoActivity.getInstance().getSaveDataToFile().doProgress(100);
					}
				} else {
					percent = percent + diference;
					if (DownloadCategoryActivity.getInstance() != null) {
						DownloadCategoryActivity.getInstance().getSaveDataToFile().doProgress(percent);
					} else if (WebStoreActivity.getInstance() != null) {
						WebStoreActivity.getInstance().getSaveDataToFile().doProgress(percent);
					} else if (NewEditPhotoActivity.getInstance() != null) {
						NewEditPhotoActivity.getInstance().getSaveDataToFile().doProgress(percent);
					}
				}
				if (!ze.isDirectory()) {
					ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
					// this is storage overwritten on each iteration with bytes
					int bufferSize = 2048;
					byte[] buffer = new byte[bufferSize];
					// we need to know how may bytes were read to write them to the byteBuffer
					int length = 0;

					// For templates, a read failure also flags an image error on the template
					// screen, if that screen is live.
					try {
						while ((length = zin.read(buffer)) > 0) {

							byteBuffer.write(buffer, 0, length);
						}
					} catch (IOException e) {
						e.printStackTrace();

						if (productType.equals("template")) {
							if (TemplateScreenActivity.getInstance() != null) {
								TemplateScreenActivity.getInstance().setHasErrorImageTemp(true);
							}

						}
						return false;

					}

					ALog.e("TableItemCategory id", "" + cateId);

					byte[] data = byteBuffer.toByteArray();

					// Empty entries store nothing and fall through to closing the entry.
					if (data != null && data.length > 0) {
						if (productType.equals("template")) {

							// Template entries under __MACOSX are dropped entirely. JSON entries
							// are handed to the template screen and never stored as rows. jObj
							// stays null if parsing fails and is passed on as null.
							if (!ze.getName().contains("__MACOSX")) {
								if (ze.getName().contains(".json")) {
									String json = new String(data, "UTF-8");

									ALog.i("template json", json + "___");

									JSONObject jObj = null;
									try {
										jObj = new JSONObject(json);
									} catch (JSONException e) {
										ALog.e("TAG", "ERROR = " + e.getMessage());
									}

									if (TemplateScreenActivity.getInstance() != null) {
										TemplateScreenActivity.getInstance().parseJSONAfterDownloaded(jObj);
									}

									try {
										zin.closeEntry();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									try {
										byteBuffer.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									continue;
								}

								// Decoding with default options fills options.outWidth with the
								// original width. The scale is that width divided by the resized
								// width; for example, 2000 over 1000 gives 2.0. If resizeBitmap
								// returns null, the original bytes are stored and the scale stays
								// 1.
								BitmapFactory.Options options = new BitmapFactory.Options();

								BitmapFactory.decodeByteArray(data, 0, data.length, options);

								Bitmap resizeBitmap = BitmapUtil.resizeBitmap(data);
								float scaleResize = 1;
								if (resizeBitmap != null) {
									scaleResize = (float) options.outWidth / (float) resizeBitmap.getWidth();
									data = EncodeImageUtil.encodeBitmap(resizeBitmap);
									resizeBitmap.recycle();
								}
								ALog.e("scaleResize", "" + scaleResize);

								// A result of -1 means no row exists for this category and entry
								// name. A new row is then inserted and its returned id is used;
								// otherwise the existing row is updated and keeps its id.
								int oldItemId = TableItemProduct.getIdOfItemProduct(db, cateId, ze.getName());
								if (oldItemId == -1) {
									TableItemProduct item = new TableItemProduct();
									item.setCategoryId(cateId);
									item.setName(ze.getName());
									item.setItemBytes(data);
									item.setIsDeleted(0);
									oldItemId = (int) TableItemProduct.insertItemProduct(db, item);
									ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM " + item.getName() + " Byte size:" + data.length);
								} else {
									TableItemProduct item = TableItemProduct.getItemById(db, oldItemId);
									item.setCategoryId(cateId);
									item.setName(ze.getName());
									item.setItemBytes(data);
									item.setIsDeleted(0);
									TableItemProduct.updateItemProduct(db, item);
									ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + item.getName() + " Byte size:" + data.length);
								}

								// Item ids and scales are appended in pairs, one per stored image,
								// so their positions line up.
								SessionData.addItemId(oldItemId);
								SessionData.addScalePhoto(scaleResize);

								try {
									zin.closeEntry();
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									byteBuffer.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Every template entry stops here and never reaches the generic
							// storage below.
							continue;
						} else if (productType.equals("mask")) {
							// Mask entries whose names contain "568" or "__MACOSX" are not stored.
							if (ze.getName().contains("568")) {
								continue;
							}
							if (ze.getName().contains("__MACOSX")) {
								continue;
							}
						}

						// The font folder is created for every non-template entry, even though
						// only fonts are written into it.
						File root = Environment.getExternalStorageDirectory();
						File dir = new File(root.toString() + "/" + "obnorix" + "/" + "papefont");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// This lookup uses the bare entry name. For fonts it is replaced below,
						// because font rows are named by their full file path.
						int oldItemId = TableItemProduct.getIdOfItemProduct(db, cateId, ze.getName());
						if (productType.equals("font")) {
							if (hasParentSegment(ze.getName())) {
								continue;
							}
							FileOutputStream fos = new FileOutputStream(dir + "/" + ze.getName());
							fos.write(data);
							fos.close();

							oldItemId = TableItemProduct.getIdOfItemProduct(db, cateId, dir + "/" + ze.getName());
							if (oldItemId == -1) {
								oldItemId = TableItemProduct.getIdOfItemProduct(db, cateId, dir + "/" + ze.getName());
							}
						}

						// Fonts store the file path as the name and null bytes. All other types
						// store the raw entry bytes under the entry name.
						if (oldItemId == -1) {
							TableItemProduct item = new TableItemProduct();
							item.setCategoryId(cateId);
							if (productType.equals("font")) {
								item.setName(dir + "/" + ze.getName());
								item.setItemBytes(null);
							} else {
								item.setName(ze.getName());
								item.setItemBytes(data);
							}

							item.setIsDeleted(0);
							TableItemProduct.insertItemProduct(db, item);
							ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM " + item.getName() + " Byte size:" + data.length);
						} else {
							TableItemProduct item = TableItemProduct.getItemById(db, oldItemId);
							item.setCategoryId(cateId);
							if (productType.equals("font")) {
								item.setName(dir + "/" + ze.getName());
								item.setItemBytes(null);
							} else {
								item.setName(ze.getName());
								item.setItemBytes(data);
							}
							item.setIsDeleted(0);
							TableItemProduct.updateItemProduct(db, item);

							ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + item.getName() + " Byte size:" + data.length);
						}
					}

					try {
						zin.closeEntry();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						byteBuffer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			try {
				zin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// entryCount includes directories, so an archive that holds only directory entries
			// still returns true.
			if (entryCount == 0) {
				ALog.e("TAG", "unzip false entryCount = 0 ");
				return false;
			}

			return true;
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR FILE NOT FOUND= " + e.getMessage());
		} catch (Exception e) {
			ALog.e("TAG", "ERROR EXCEPTION= " + e.getMessage());
			e.printStackTrace();
		}
		ALog.e("TAG", "unzip false end ");
		return false;
	}
	
	@SuppressWarnings("resource")
	public static boolean unzipAssetToDatabase(Context context, SQLiteDatabase db, int cateId, String assetZipFile, String productType) {
		try {
			AssetManager assetManager = context.getAssets();
			InputStream is = assetManager.open(assetZipFile);
			ZipInputStream zin = new ZipInputStream(is);
			
			ZipEntry ze = null;
			int entryCount = 0;
			while ((ze = zin.getNextEntry()) != null) {
				ALog.v("Decompress", "Unzipping " + ze.getName());
				entryCount++;
				if (!ze.isDirectory()) {
					ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
					// this is storage overwritten on each iteration with
					// bytes
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					// we need to know how may bytes were read to write them
					// to the byteBuffer
					int length = 0;
					while ((length = zin.read(buffer)) > 0) {
						byteBuffer.write(buffer, 0, length);
					}

					ALog.e("TableItemCategory id", "" + cateId);

					byte[] data = byteBuffer.toByteArray();

					if (data != null && data.length > 0) {
						File root = Environment.getExternalStorageDirectory();
						File dir = new File(root.toString() + "/" + "obnorix" + "/" + "papefont");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// Font entries are written into the papefont folder first; names with a
						// ".." segment are skipped before both the write and the row.
						if (productType.equals("font")) {
							if (hasParentSegment(ze.getName())) {
								continue;
							}
							FileOutputStream fos = new FileOutputStream(dir + "/" + ze.getName());
							fos.write(data);
							fos.close();
						}
						
						// The lookup key matches the name the row will be given: the full path for
						// fonts, the entry name for everything else.
						int oldItemId = TableItemProduct.getIdOfItemProduct(db, cateId, productType.equals("font") ? dir + "/" + ze.getName() : ze.getName());
						if (oldItemId == -1) {
							TableItemProduct item = new TableItemProduct();
							item.setCategoryId(cateId);
							if (productType.equals("font")) {
								item.setName(dir + "/" + ze.getName());
								item.setItemBytes(null);
							} else {
								item.setName(ze.getName());
								// This is a fresh copy of the same buffered bytes held in data.
								item.setItemBytes(byteBuffer.toByteArray());
							}
							item.setIsDeleted(0);
							TableItemProduct.insertItemProduct(db, item);
							ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM");
						} else {
							TableItemProduct item = TableItemProduct.getItemById(db, oldItemId);
							item.setCategoryId(cateId);
							if (productType.equals("font")) {
								item.setName(dir + "/" + ze.getName());
								item.setItemBytes(null);
							} else {
								item.setName(ze.getName());
								item.setItemBytes(byteBuffer.toByteArray());
							}
							item.setIsDeleted(0);
							TableItemProduct.updateItemProduct(db, item);
							ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + oldItemId);
						}
					}

					zin.closeEntry();
					byteBuffer.close();
				}

			}
			
			zin.close();
			
			// entryCount includes directory entries, just as in unzipToDatabase.
			if(entryCount == 0) {
				return false;
			} else {
				return true;
			}
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return false;
	}

	/**
	 * Splits on both slash and backslash, so "a/../b" and "a\..\b" both match. A part must equal
	 * ".." exactly, so "..foo" does not match.
	 */
	private static boolean hasParentSegment(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the file into a buffer sized by available(), filled with a single read call, and
	 * decodes it as UTF-8. The raw text is returned even when JSON parsing fails; null is returned
	 * only on an I/O error.
	 */
	public String loadJSONFile(File f) {
		String json = null;
		try {

			FileInputStream fIn = new FileInputStream(f);
			int size = fIn.available();
			byte[] buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		ALog.i("template json", json + "___");
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(json);
			// The parsed object only reaches the template screen if that screen is live and the
			// text parsed successfully.
			if (TemplateScreenActivity.getInstance() != null) {
				TemplateScreenActivity.getInstance().parseJSONAfterDownloaded(jObj);
			}
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return json;
	}
}
