/*
 * Stores a 4x4 matrix column by column and multiplies it by 4-element vectors.
 */
package com.pelrabex;

//simple matrix 4x4 class

class Matrix4x4 {

	/**
	 * mat[c] is column c; setColumns keeps the given arrays themselves, so later changes to them
	 * alter the matrix.
	 */
	private double mat[][] = new double[4][4];

	void setColumns(double[] col0, double[] col1, double[] col2, double[] col3 ) {
		mat[0] = col0;
		mat[1] = col1;
		mat[2] = col2;
		mat[3] = col3;
	}

	void setRows(double[] r0, double[] r1, double[] r2, double[] r3) {
		double[] mat0 = new double[4];
		double[] mat1 = new double[4];
		double[] mat2 = new double[4];
		double[] mat3 = new double[4];
		mat0[0] = r0[0];
		mat0[1] = r1[0];
		mat0[2] = r2[0];
		mat0[3] = r3[0];
		mat1[0] = r0[1];
		mat1[1] = r1[1];
		mat1[2] = r2[1];
		mat1[3] = r3[1];
		mat2[0] = r0[2];
		mat2[1] = r1[2];
		mat2[2] = r2[2];
		mat2[3] = r3[2];
		mat3[0] = r0[3];
		mat3[1] = r1[3];
		mat3[2] = r2[3];
		mat3[3] = r3[3];

		setColumns(mat0, mat1, mat2, mat3);
	}

	double[] mult(double[] vec4) {
		double[] temp = new double[4];
		for (int row=0; row<4; row++) {
			temp[row] = 0;
			for (int col = 0; col<4; col++) {
				// Example: rows r0={1,0,0,5} with identity otherwise and vec {1,2,3,1} give
				// temp[0]=1*1+5*1=6.
				temp[row] += mat[col][row] * vec4[col];
			}
		}
		return temp;
	}
	
	
	
}
