package com.welteren.opengles.halfspherefisheye.mediaplay;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class HalfSphereFisheyeDarrenSphereMP {
    private final static String TAG = "MySphere";
    static final int COORDS_PER_VERTEX = 3;
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float

    /**
     * Static, so every instance rewrites the same 17 x 65 vertex grid before copying it into its
     * own buffer.
     */
    private static float sphereCoords[] = new float[COORDS_PER_VERTEX * (64 + 1) * (16 + 1)];
    public FloatBuffer vertexBuffer;

    /**
     * 16 x 64 quads with two triangles each give 6144 indices. The highest index, 16 * 65 + 64 =
     * 1104, stays within short range.
     */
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

    /**
     * 构造器
     * */
    public HalfSphereFisheyeDarrenSphereMP() {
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

    /**
     * 计算顶点数据，生成球的坐标vertexBuffer
     * 公式如下
     *  x = R *  sinθ * sinφ
     *  y = R * cosθ
     *  z = R *  sinθ * cosφ
     * */
    private void calculateSphereCoords() {
        // 圆周半径
        double radius = 0.6;
        // 同一纬度圆的半径
        double radiusXOZ = 0;

        int index = 0;

        // i为纬度，j为经度
        for (short i = 0; i <= LATITUDES; ++i) {
            // 纬度0度 = 0 度  , 纬度 90度 = 发散角度2PI / 4
            // 半球: 纬度角 0 ~ PI/2
            double phi = i * (Math.PI / 2 / LATITUDES);
            // 同一纬度圆的半径
            radiusXOZ = radius * Math.sin(phi);
            // 同纬度点 Y轴的坐标 , 即 纬度坐标
            float y = (float) (radius * Math.cos(phi));
            //  纬度0为Y轴正向最高点，纬度 90为Z轴方向0度赤道点
            for (short j = 0; j <= LONGITUDES; ++j) {
                // 经度为 同点YOZ平面角度，即在同点XOZ平面上转的角度
                // 经度值 0到360是 在XOZ平面上逆时针看到的角度
                double theta = j * (Math.PI * 2 / LONGITUDES);
                // 经度为0的点必须 从0开始，到360 结束。
                float x = (float) (radiusXOZ * Math.sin(theta));
                float z = (float) (radiusXOZ * Math.cos(theta));

                sphereCoords[index + 0] = x;
                sphereCoords[index + 1] = y;
                sphereCoords[index + 2] = z;

                index += COORDS_PER_VERTEX;
            }
        } // 循环结束

    }


    /**
     * 计算绘图顺序 (三角形列表)
     * 每个四边形由两个三角形组成:
     * 三角形1: v0 -> v0 + (LONGITUDES + 1) -> v0 + (LONGITUDES + 1) + 1
     * 三角形2: v0 -> v0 + (LONGITUDES + 1) + 1 -> v0 + 1
     */
    private void calculateDrawList() {
        // 由两个三角形组成的四变形
        /**
         * a--b
         * |  |
         * c--d
         * */
        int index = 0;
        for (short i = 0; i < LATITUDES; ++i) {
            // 去掉一个点，重合点处理。因为0度和360度点重叠 必须采用 N个经度点，N - 1个片段面，即只能绘图x条线
            for (short j = 0; j < LONGITUDES; ++j) {
                // The row stride is LONGITUDES + 1 = 65 because of the duplicated seam vertex, so
                // v0 + 65 is one latitude further out.
                drawOrder[index + 0] = (short) (i * (LONGITUDES + 1) + (j));
                drawOrder[index + 1] = (short) (drawOrder[index + 0] + LONGITUDES + 1);
                drawOrder[index + 2] = (short) (drawOrder[index + 1] + 1);

                drawOrder[index + 3] = drawOrder[index + 0];
                drawOrder[index + 4] = drawOrder[index + 2];
                // Both triangles keep the same winding, so per-face orientation is consistent
                // across the mesh.
                drawOrder[index + 5] = (short) (drawOrder[index + 0] + 1);

                index += 6;
            }
        }

    }

    /**
     * 计算纹理Buffer
     * */
    private void calculateTextureCoords() {
        /** 常量
         *  计算纹理坐标的方案 ： 一个点从圆心展开(即圆钝)，(即：顶点坐标为 (弧半径 * cos((OC * 2 * PI)/长方形宽), 弧半径 * sin((OC * 2 * PI) /长方形宽))
         *  //  要检测图片是否是 1920 变量一定要写对啊
         * */

        int index = 0;
        for (short i = 0; i <= LATITUDES; ++i) {
            for (short j = 0; j <= LONGITUDES; ++j) {
                // 从画面 映射到 圆心
                // 要检测图片是否是 1920 变量一定要写对啊
                float centralY = i * (928) / LATITUDES;
                float centralX = j * (1856) / LONGITUDES;
                // 圆的左右最低点(y值)
                float horizontalLeftLowestY = 928;

                // 圆心O的Y坐标(相对于任意定点) , 即 y 轴偏移量
                // 最低点Y轴 - y = O y坐标
                float centralPlumbY = (float) (horizontalLeftLowestY - centralY * Math.sin(centralX * Math.PI / horizontalLeftLowestY) + 63);
                // 圆心O的X坐标(相对于任意定点, 达到此多少圆周长度 , 即 x 轴偏移量
                // 半径 + x = O x坐标
                float centralPlumbX = (float) (horizontalLeftLowestY + centralY * Math.cos(centralX * Math.PI / horizontalLeftLowestY) + 32) ;



                // 归一化, 变换坐标系 从左上角为(0,0)变换为左下角为(0,0)
                texCoords[index + 0] = centralPlumbX / (1920);
                // Normalised by 1920 on both axes and flipped so v grows upward. The pole maps to
                // (0.5, 0.4839), and i = 16, j = 0 maps to (0.9833, 0.4839).
                texCoords[index + 1] = 1.0f - centralPlumbY / (1920);
                index += 2;
            }
        }
    }

    /**
     * 获取绘制长度
     */
    public int getDrawNum() {
        // Returns the index count (6144), not the vertex count.
        return this.drawOrder.length;
    }

}
