/*
 * Builds the mesh for a textured half sphere of radius 0.6. The constructor fills positions,
 * triangle indices and fisheye texture coordinates, in that order, then copies each array into a
 * direct native-order buffer. Vertices form a 17 × 65 grid of latitude rings by longitude steps,
 * and getDrawNum gives the index count to draw.
 */
package com.welteren.opengles.halfspherefisheye.bmp;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class HalfSphereFisheyeDarrenSphereBmp {
    private final static String TAG = "MySphere";
    static final int COORDS_PER_VERTEX = 3;
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float

    /**
     * Static, so all instances share one array, and each constructor refills it with identical
     * values: 3 × 65 × 17 = 3315 floats for 1105 vertices.
     */
    private static float sphereCoords[] = new float[COORDS_PER_VERTEX * (64 + 1) * (16 + 1)];
    public FloatBuffer vertexBuffer;

    private short drawOrder[] = new short[64 * 16 * 6]; // order to draw vertices
    public ShortBuffer drawListBuffer;

    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;

    float color[] = {0.2f, 0.70980392f, 0.89803921f, 1.0f};

    private float texCoords[] = new float[(64 + 1) * (16 + 1) * 2];
    public FloatBuffer textureBuffer;
    private int mTextureHandle;
    private int mSamplerHandle;

    Context mContext;

    static final short LATITUDES = 16;
    static final short LONGITUDES = 64;

    public HalfSphereFisheyeDarrenSphereBmp() {
        // initialize vertex byte buffer for shape coordinates
        // 1. 计算顶点数据(半球形)
        calculateSphereCoords();
        // 2. 计算绘图顺序(三角形列表)
        calculateDrawList();
        // 3. 纹理坐标
        calculateTextureCoords();

        // 4. 顶点数据 准备 Buffer
        ByteBuffer bb = ByteBuffer.allocateDirect(sphereCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        // 生成每个顶点数据的缓冲区(并设置传入的数据)
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(sphereCoords);
        // Rewinds after put so that reading starts at the first vertex rather than past the data.
        vertexBuffer.position(0);
        // 5. 绘图顺序数据准备Buffer
        // S16(16bit 或 2 byte / short) 即 2
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
        // 6. 纹理Buffer
        // 每个坐标两个份量 , float 4 byte
        ByteBuffer txb = ByteBuffer.allocateDirect(texCoords.length * 4);
        txb.order(ByteOrder.nativeOrder());
        textureBuffer = txb.asFloatBuffer();
        textureBuffer.put(texCoords);
        textureBuffer.position(0);
    }

    private void calculateSphereCoords() {
        double radius = 0.6;
        double radiusXOZ = 0;

        int index = 0;
        // phi runs from 0 to PI/2. At i = 0 the ring is the pole at y = 0.6, where radiusXOZ is 0,
        // so all 65 of its vertices coincide. At i = 16 the ring is the equator at y = 0.
        for (short i = 0; i <= LATITUDES; ++i) {
            // 南北 平面同一纬度圆周sphereCoords 与 Y轴 的角度 (半球: 0 ~ PI/2)
            double phi = i * (Math.PI / 2 / LATITUDES);
            // 同一纬度点 O点 与 XOZ 平面点的连线的 长度
            radiusXOZ = radius * Math.sin(phi);
            // 圆周各点 相对 一点的位置
            float y = (float) (radius * Math.cos(phi));
            // j runs to 64 inclusive. The last vertex shares the position of j = 0 but gets its
            // own texture coordinate, which closes the image seam.
            for (short j = 0; j <= LONGITUDES; ++j) {
                // 东西 沿着经度圆周sphereCoords 与 Y轴 的角度
                double theta = j * (Math.PI * 2 / LONGITUDES);
                float x = (float) (radiusXOZ * Math.sin(theta));
                float z = (float) (radiusXOZ * Math.cos(theta));

                sphereCoords[index + 0] = x;
                sphereCoords[index + 1] = y;
                sphereCoords[index + 2] = z;
                index += COORDS_PER_VERTEX;
            }
        }
    }

    private void calculateDrawList() {
        int index = 0;
        for (short i = 0; i < LATITUDES; ++i) {
            for (short j = 0; j < LONGITUDES; ++j) {
                // Ring i starts at vertex i × 65. For i = 0, j = 0 the triangles are (0, 65, 66)
                // and (0, 66, 1). The largest index, 1104, is the last vertex.
                drawOrder[index + 0] = (short) (i * (LONGITUDES + 1) + (j));
                drawOrder[index + 1] = (short) (drawOrder[index + 0] + (LONGITUDES) + 1);
                drawOrder[index + 2] = (short) (drawOrder[index + 1] + 1);

                drawOrder[index + 3] = drawOrder[index + 0];
                drawOrder[index + 4] = drawOrder[index + 2];
                drawOrder[index + 5] = (short) (drawOrder[index + 0] + 1);

                index += 6;
            }
        }
    }

    private void calculateTextureCoords() {
        int index = 0;
        for (short i = 0; i <= LATITUDES; ++i) {
            for (short j = 0; j <= LONGITUDES; ++j) {
                // 从画面 映射到 圆心
                // 要检测图片是否是 1920 变量一定要写对啊
                float centralY = i * (932) / (float) LATITUDES;
                float centralX = j * (1864) / (float) LONGITUDES;
                // 圆的左右最低点(y值)
                float horizontalLeftLowestY = 932;


                // 圆转换为扇形再变型为长方矩形
                // 圆心O的Y坐标(相对于任意定点) , 即 y 轴偏移量
                // 最低点Y轴 - y = O y坐标
                float centralPlumbY = (float) (horizontalLeftLowestY - centralY * Math.sin(centralX * Math.PI / horizontalLeftLowestY) + 0);
                // 圆心O的X坐标(相对于任意定点, 达到此多少圆周长度 , 即 x 轴偏移量
                // 半径 + x = O x坐标
                float centralPlumbX = (float) (horizontalLeftLowestY + centralY * Math.cos(centralX * Math.PI / horizontalLeftLowestY) + 0);
                // 归一化, 变换坐标系 从左上角为(0,0)变换为左下角为(0,0)
                texCoords[index + 0] = centralPlumbX / (1920);
                texCoords[index + 1] = 1.0f - centralPlumbY / (1920);
                index += 2;
            }
        }
    }

    /**
     * Returns 6144, the index count a draw call needs, not the 2048 triangles.
     */
    public int getDrawNum() {
        return this.drawOrder.length;
    }
}
