// Stand-in for com.epson.eposprint.Builder of the Epson ePOS-Print SDK: collects one print job.
// Text goes in as is; each command goes in as a bracketed token such as "[cut 1]".
package com.epson.eposprint;

public class Builder {
    final StringBuilder job = new StringBuilder();

    public Builder(String model, int lang) {
        job.append("[model ").append(model).append(' ').append(lang).append(']');
    }

    public void addTextLang(int lang) {
        job.append("[textLang ").append(lang).append(']');
    }

    public void addTextSmooth(int smooth) {
        job.append("[textSmooth ").append(smooth).append(']');
    }

    public void addTextFont(int font) {
        job.append("[textFont ").append(font).append(']');
    }

    public void addTextSize(int width, int height) {
        job.append("[textSize ").append(width).append(',').append(height).append(']');
    }

    public void addTextStyle(int reverse, int ul, int em, int color) {
        job.append("[textStyle ").append(reverse).append(',').append(ul).append(',').append(em)
                .append(',').append(color).append(']');
    }

    public void addText(String text) {
        job.append(text);
    }

    public void addCut(int type) {
        job.append("[cut ").append(type).append(']');
    }
}
