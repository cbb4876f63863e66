/*
 * Holds one page of query results together with its paging totals, for returning to a caller.
 */
package com.selnenia.emc.nw.model;

import java.util.List;

public class PageDetails {

	/**
	 * The fields are public, so they can be written directly without the setters. Nothing keeps
	 * them consistent: 45 elements at size 20 should give 3 pages, but no code here works that
	 * out.
	 */
	public long totalElements;
	public long totalPages;
	public boolean lastPage;
	public long size;
	public long pageNumber;
	/**
	 * The wildcard type lets a page hold any element type. Through this reference, only null can
	 * be added.
	 */
	public List<?> content;

	public long getTotalElements() {
		return totalElements;
	}

	public long getTotalPages() {
		return totalPages;
	}

	public boolean isLastPage() {
		return lastPage;
	}

	public long getSize() {
		return size;
	}

	public long getPageNumber() {
		return pageNumber;
	}

	public List<?> getContent() {
		return content;
	}

	public void setTotalElements(long totalElements) {
		this.totalElements = totalElements;
	}

	public void setTotalPages(long totalPages) {
		this.totalPages = totalPages;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setPageNumber(long pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setContent(List<?> content) {
		this.content = content;
	}

}
