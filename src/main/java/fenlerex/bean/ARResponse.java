/*
 * Read cursor over a tabular reply. setResponse stores the field names and the rows. next, pre,
 * goFist, goLast and step move the current row, and getValue reads a column of that row. The
 * cursor starts at -1, so next() must succeed before the first read. Until setResponse runs, error
 * number -2 marks an empty result.
 */
package fenlerex.bean;

import java.util.ArrayList;

/**
 * 响应业务请求
 * 
 */
public class ARResponse {
	private String errorMsg = "空数据";
	private int errorNo = -2;
	private int row = -1;
	private int rowNum = 0;
	private int fieldNum = 0;
	private ArrayList<String> fields;
	private ArrayList<ArrayList<String>> datas;

	public int getRow() {
		return this.row;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public int getErroNo() {
		return this.errorNo;
	}

	/**
	 * A null list throws inside the try, so the assignments made before the throw keep their new
	 * values and fieldNum or rowNum keeps its old value.
	 */
	public void setResponse(int errorNo, String errorMsg, ArrayList<String> fields, ArrayList<ArrayList<String>> datas) {
		try {
			this.errorMsg = errorMsg;
			this.errorNo = errorNo;
			this.fields = fields;
			this.fieldNum = fields.size();
			this.datas = datas;
			this.rowNum = this.datas.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An out-of-range row or column returns null, and so does row -1 before any next().
	 */
	public String getValue(int col) {
		try {
			return this.datas.get(this.row).get(col);
		} catch (Exception e) {

		}
		return null;
	}

	public String getValue(String fieldName) {
		try {
			return this.datas.get(this.row).get(getFieldIndex(fieldName));
		} catch (Exception e) {

		}
		return null;
	}

	public String getFieldName(int index) {
		try {
			return this.fields.get(index);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the first matching index, or -1, which makes getValue(String) fall through to null.
	 */
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < this.fieldNum; i++) {
			try {
				if (fieldName.equals(this.fields.get(i)))
					return i;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public int getRowNum() {
		if (this.datas != null)
			return this.datas.size();
		return 0;
	}

	/**
	 * With 3 rows, row moves -1→0→1→2; the fourth call returns false and leaves row at 2.
	 */
	public boolean next() {
		if ((this.row >= this.rowNum - 1) || (this.rowNum <= 0))
			return false;
		this.row += 1;
		return true;
	}

	public boolean pre() {
		if (this.row > 0) {
			this.row -= 1;
			return true;
		}
		return false;
	}

	public void goFist() {
		this.row = 0;
	}

	public void goLast() {
		// With no rows this sets row to -1.
		this.row = this.rowNum - 1;
	}

	/**
	 * A target at or above the row count is ignored, and row stays where it was.
	 */
	public void step(int rowNum) {
		if (rowNum < this.rowNum)
			this.row = rowNum;
	}

	public int getFieldNum() {
		if (this.fields != null)
			return this.fields.size();
		return 0;
	}
}
