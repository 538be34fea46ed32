/*
 * The whole effect runs per pixel in the fragment shader. The Java side looks up the three
 * uniforms in onInit and sends the two level values once in onInitialized. It resends the
 * one-texel step whenever the output size changes, so sampling distances stay in pixels.
 */
package com.mibevo.camandchat.video.filter.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 뽀샵 필터: 밝기가 비슷한 주변 픽셀끼리만 섞어 (가장자리는 살리고) 피부를 매끈하게 하고, 밝게 (미백) 한다.
 */
public class GPUImageBeautyFilter extends GPUImageFilter {
    private static final String DEBUG_TAG = "##GPUImageBeautyFilter";

    /**
     * Samples 8 directions 45 degrees apart at 4 and 8 texels, 16 neighbours plus the centre at
     * weight 1. Each neighbour's weight is exp(-200 d^2) of its luma difference d: equal luma
     * gives 1, a 0.1 difference about 0.14. The brightening curve keeps 0 and 1 fixed; with
     * brightLevel 2.5, 0.5 becomes ln(1.75) / ln(2.5) ≈ 0.61.
     */
    public static final String BEAUTY_FRAGMENT_SHADER =
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform float smoothLevel;\n" +
            "uniform float brightLevel;\n" +
            "const vec3 W = vec3(0.299, 0.587, 0.114);\n" +
            "void main() {\n" +
            "    vec4 central = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float centralLum = dot(central.rgb, W);\n" +
            "    vec3 sum = central.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int i = 0; i < 8; i++) {\n" +
            "        float angle = float(i) * 0.785398;\n" +
            "        vec2 dir = vec2(cos(angle), sin(angle)) * singleStepOffset;\n" +
            "        for (int r = 1; r <= 2; r++) {\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + dir * 4.0 * float(r)).rgb;\n" +
            "            float d = dot(c, W) - centralLum;\n" +
            "            float w = exp(-d * d * 200.0);\n" +
            "            sum += c * w;\n" +
            "            weightSum += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothed = mix(central.rgb, sum / weightSum, smoothLevel);\n" +
            "    vec3 bright = log(smoothed * (brightLevel - 1.0) + 1.0) / log(brightLevel);\n" +
            "    gl_FragColor = vec4(bright, central.a);\n" +
            "}";

    private int singleStepOffsetLocation;
    private int smoothLevelLocation;
    private int brightLevelLocation;

    // 0 ~ 1 (섞는 정도), 1 보다 큰 값 (클수록 밝게)
    private float smoothLevel = 0.7f;
    /**
     * At exactly 1 the shader's divisor log(brightLevel) is 0.
     */
    private float brightLevel = 2.5f;

    public GPUImageBeautyFilter() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        smoothLevelLocation = GLES20.glGetUniformLocation(getProgram(), "smoothLevel");
        brightLevelLocation = GLES20.glGetUniformLocation(getProgram(), "brightLevel");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sent only here; nothing in this class resends them if the fields change later.
        setFloat(smoothLevelLocation, smoothLevel);
        setFloat(brightLevelLocation, brightLevel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One texel in texture coordinates, e.g. (1/640, 1/480) for 640 x 480, which the shader
        // scales to 4- and 8-pixel offsets.
        setFloatVec2(singleStepOffsetLocation, new float[] {1.0f / width, 1.0f / height});
    }
}
