/*
 * Computes the size and offsets of one cell of a square grid. setParam must run before topo and
 * esquerda are used; until then colunas is 1 and both return 0.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * The cell of PlaySurfaceView and PlayImageView in CameraLayoutActivity: the area it is given is
 * split into √n columns and √n rows (1, 4, 9 or 16 cameras), and camera index i takes the cell
 * i mod n, row by row. With one camera the cell is the whole area at offset 0, whatever the index.
 */
final class Celula {

    int largura;
    int altura;
    private int colunas = 1;

    void setParam(int width, int height, int numOfCams) {
        // Rounding maps counts that are not squares to the nearest grid, e.g. 3 gives 2 columns
        // and 5 gives 2; a count of 0 rounds to 0 and is raised to 1 by max.
        colunas = Math.max(1, (int) Math.round(Math.sqrt(numOfCams)));
        largura = width / colunas;
        altura = height / colunas;
    }

    int topo(int index) {
        // Example with 4 cameras on 1080x720: the cells are 540x360, and index 5 wraps to cell 1,
        // so topo is (1/2)*360 = 0 and esquerda is (5%2)*540 = 540.
        return colunas == 1 ? 0 : (index % (colunas * colunas)) / colunas * altura;
    }

    int esquerda(int index) {
        return colunas == 1 ? 0 : (index % colunas) * largura;
    }
}
