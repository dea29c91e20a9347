/*
 * Decides whether a set of touch points, such as the contact points of a stamp, are spaced
 * plausibly. It converts their pixel coordinates to millimetres using the screen DPI and measures
 * every pairwise distance. The set passes only if the shortest distance is at least 8.42 mm and
 * the longest is at most about 54.9 mm, unless EchossManager turns the check off.
 */
package com.nortadex.echosdk;

import java.util.ArrayList;

public class StampAppTestCase {
	
	/**
	 * 체크 포인트 4개 값 체크하여 Stamp 할 수 있는 Point 값인지 판단
	 * @param echossPoint 입력 값에 대한 Point 값
	 * @param pointSize 입력된 Point의 총 개수
	 * @param screenXdpi DPI 값
	 * @param screenYdpi DPI 값
	 * @return 적정한 유효 값때는 true 아닌경우 false 리턴
	 */
	protected static boolean checkStamp4(ArrayList<EchossLayout.EchossPoint> echossPoint, int pointSize, float screenXdpi, float screenYdpi) {
		// When the manager reports that no distance check is needed, any input is accepted without
		// inspection.
		if(EchossManager.needCheckPointsDistance() == false) {
			return true;
		}
		
		ArrayList<Float> xPoint = new ArrayList<Float>();
		ArrayList<Float> yPoint = new ArrayList<Float>();
		ArrayList<Float> sizePoint = new ArrayList<Float>();
		
		for(EchossLayout.EchossPoint point : echossPoint) {
			xPoint.add(point.x);
			yPoint.add(point.y);
			sizePoint.add(point.size);
		}
		
				int xSize = xPoint.size();
				int ySize = yPoint.size();
				
				EchossLog.d("Size : " + pointSize + " / xSize : " + xSize + " / ySize : " + ySize);
				
				// Clamps pointSize to the number of collected points so the loops never index past
				// the lists; a smaller pointSize makes only the first pointSize points count.
				if (pointSize >= xSize || pointSize >= ySize) {
					if (xSize > ySize) {
						pointSize = ySize;
					} else {
						pointSize = xSize;
					}
				}
				
				// Fewer than two points give no distance to compare, so the method falls through
				// to false.
				if (pointSize > 1) {
					int idx = 0;
					// One slot per unordered pair: 4 points give 3*4/2 = 6 distances.
					float disValue[] = new float[(pointSize - 1) * pointSize / 2];

					for (int i = 0; i < pointSize - 1; i++) {
						for (int j = i + 1; j < pointSize; j++) {
							// Pixels divided by DPI give inches, and times 25.4 give millimetres;
							// at 160 dpi, points at x 0 and x 160 are 25.4 mm apart.
							float point1_x = (xPoint.get(i) / screenXdpi * 25.4f);
							float point1_y = (yPoint.get(i) / screenYdpi * 25.4f);
							float point2_x = (xPoint.get(j) / screenXdpi * 25.4f);
							float point2_y = (yPoint.get(j) / screenYdpi * 25.4f);

							//피타고라스 정리
							float x = (point1_x - point2_x);
							float y = (point1_y - point2_y);
							
							disValue[idx++] = (float)Math.sqrt(x * x + y * y);
							
							EchossLog.d("Compare " + disValue[idx - 1] + " -- " + i + " : " + xPoint.get(i) + "," + yPoint.get(i) + " " + j + " : " + xPoint.get(j) + "," + yPoint.get(j));
						}
					}

					float maxValue = disValue[0];
					float minValue = disValue[0];

					for (int i = 1; i < idx; i++) {
						if (disValue[i] > maxValue) {
							maxValue = disValue[i];
						}
						if (disValue[i] < minValue) {
							minValue = disValue[i];
						}
					}
				
					if (minValue < 8.42f){
						EchossLog.d("Min False -- Min : " + minValue + " < MinLimit : " + 8.42f);
						return false;
					}

					// About 52.33 + 2.58, so roughly 54.91 mm.
					float limitRange = (float) (Math.sqrt(2738.0f) + 2.58);

					if (maxValue > limitRange) {
						EchossLog.d("Max False -- Max : " + maxValue + " > MaxLimit : " + limitRange);
						return false;
					}

					return true;
				}

		return false;
	}
}
